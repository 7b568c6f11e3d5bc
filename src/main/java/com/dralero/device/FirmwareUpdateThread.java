/*
 * Runs a firmware update on its own thread. It loads the file through the controller, resets the
 * controller's shared update fields, then calls runUpdateStep until the stage passes 2 or a step
 * marks the update failed.
 */
package com.dralero.device;

import java.io.File;

class FirmwareUpdateThread extends Thread
{
    final PosController controller;
    private final File file;

    FirmwareUpdateThread(PosController controller, File file)
    {
        super();

        this.controller = controller;
        this.file = file;
    }

    @Override
    public void run()
    {

        byte[] binData = controller.readFileBytes(this.file);

        controller.updateFailed = false;
        //升级标识 0 -- 1-- 2
        controller.updateStage = 0x00;
        //进度 默认为0
        controller.progress = 0;
        //偏移量 默认为0
        controller.offset = 0x00;
        controller.updating = true;

        try  {
            do  {
                controller.runUpdateStep(binData);
            } while (controller.updateStage <= 0x02 && (!controller.updateFailed));

        }catch (Exception e){
            // Any exception from a step ends the run, marks it failed and reports 0 as
            // unsuccessful. The finally block clears updating so a later updateFirmware call can
            // start a new run.
            e.printStackTrace();
            controller.updateFailed = true;
            controller.posListener.onUpdateResult(0, false);
        }finally {
            controller.updating = false;
        }

    }

}
