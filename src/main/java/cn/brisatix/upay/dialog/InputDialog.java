/*
 * Asks for one line of text in a titleless dialog and hands the text, when it is not empty, to a
 * listener. onCreate inflates the layout, sends clicks from both buttons to this dialog's onClick,
 * and sizes the window to its content height. The left button only dismisses. Any other click
 * reads the field and, if a listener is set, delivers the text and dismisses.
 */
package cn.brisatix.upay.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.EditText;

import cn.brisatix.upay.util.ResManager;
import cn.brisatix.upay.util.UIUtils;

public class InputDialog extends Dialog implements View.OnClickListener {
    private Context context;
    private EditText etCode;
    private ResManager mRes ;

    private OnTextInputListener onTextInputListener;

    public void setOnTextInputListener(OnTextInputListener onTextInputListener) {
        this.onTextInputListener = onTextInputListener;
    }

    public InputDialog(Context context) {
        super(context);
        this.context = context;
        mRes = new ResManager(context.getPackageName());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The request for no title must come before setContentView below.
        this.setCanceledOnTouchOutside(false);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater inflater = LayoutInflater.from(this.context);
        View view = inflater.inflate(mRes.getLayout("upay_dialog_input"), null);
        initView(view);
        setContentView(view);
        boolean isPad = UIUtils.isPad(context);
        if (isPad) {
            // Pads get a fixed width of 550 dp and phones the full width, and both take the height
            // their content needs.
            getWindow().setLayout(UIUtils.dpToPx(550, context), LayoutParams.WRAP_CONTENT);
        } else {
            getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        }
        getWindow().setBackgroundDrawableResource(mRes.getColor("brisatix_upay_transparent"));
    }


    private void initView(View view) {
        etCode = (EditText) view.findViewById(mRes.getId("etCode"));
        view.findViewById(mRes.getId("dialog_btn_left")).setOnClickListener(this);
        view.findViewById(mRes.getId("dialog_btn_right")).setOnClickListener(this);
    }


    @Override
    public void onClick(View view) {
        // Ids are compared with the id looked up by name, so any click that is not the left button
        // counts as confirm.
        if (view.getId() == mRes.getId("dialog_btn_left")) {
            dismiss();
        } else {
            // With no listener set, the confirm button does nothing and the dialog stays open.
            if (null != onTextInputListener) {
                String value = etCode.getText().toString();
                // Empty input keeps the dialog open and shows no message.
                if(!TextUtils.isEmpty(value)){
                    onTextInputListener.onTextInput(value);
                    dismiss();
                }
            }
        }
    }

    /**
     * 输入的接口
     */
    public interface OnTextInputListener {
        void onTextInput(String value);
    }
}
