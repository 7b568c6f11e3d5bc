/*
 * Encodes strings as GBK bytes wrapped in command bytes taken from EscPosCommands. encodePlain
 * only adds TEXT_PREFIX. encodeStyled sets font, alignment and size before the text and restores
 * the defaults after it. encodeAligned sets only the alignment and restores left alignment
 * afterwards. Each method builds a new array, and the class keeps no fields.
 */
package com.dralero.print;

import java.io.UnsupportedEncodingException;

public class TextCommandEncoder implements CommandEncoder{



	@Override
	public byte[] encodePlain(String text) {
        try {
            byte[] prefix = EscPosCommands.TEXT_PREFIX;
            // GBK gives two bytes for each Chinese character and one for each ASCII character, so
            // 卡号 followed by a colon is 5 bytes.
            byte[] content = text.getBytes("GBK");
            byte[] bs = new byte[prefix.length + content.length];
            System.arraycopy(prefix, 0, bs, 0, prefix.length);
            System.arraycopy(content, 0, bs, prefix.length, content.length);
            return bs;
        } catch (UnsupportedEncodingException e) {
            // A missing GBK charset is rethrown unchecked, so callers get a RuntimeException
            // instead of a checked exception.
            throw new RuntimeException("port " + text + " is invalid, ", e);
        }
    }
	
    @Override
    public byte[] encodeStyled(String text, boolean isFixedWidth, Alignment alignment, FontSize fontSize) {

        // The defaults hold for null arguments: a null alignment keeps ALIGN_LEFT and a null
        // fontSize keeps SIZE_NORMAL. isFixedWidth alone chooses between the two font commands.
        byte[] alignCmd = EscPosCommands.ALIGN_LEFT;
        byte[] font = EscPosCommands.STYLE_NORMAL;
        byte[] font_size = EscPosCommands.SIZE_NORMAL;
  
        if (isFixedWidth) {
            font = EscPosCommands.STYLE_FIXED_WIDTH;
        } else {
            font = EscPosCommands.STYLE_NORMAL;
        }
        if (alignment != null) {
            if (alignment == Alignment.CENTER) {
                alignCmd = EscPosCommands.ALIGN_CENTER;
            }
            if (alignment == Alignment.LEFT) {
                alignCmd = EscPosCommands.ALIGN_LEFT;
            }
            if (alignment == Alignment.RIGHT) {
                alignCmd = EscPosCommands.ALIGN_RIGHT;
            }
        }
        if (fontSize == FontSize.NORMAL) {
            font_size = EscPosCommands.SIZE_NORMAL;
        }
        if (fontSize == FontSize.HEIGHT_DOUBLE) {
            font_size = EscPosCommands.SIZE_HEIGHT_DOUBLE;
        }
        if (fontSize == FontSize.WIDTH_DOUBLE) {
            font_size =  EscPosCommands.SIZE_WIDTH_DOUBLE;
        }
        if (fontSize == FontSize.HEIGHT_WIDTH_DOUBLE) {
            font_size = EscPosCommands.SIZE_HEIGHT_WIDTH_DOUBLE;
        }
        
        // Unlike in encodePlain, a missing GBK charset is only printed here; cmd stays null, and
        // the length sum below then throws NullPointerException.
        byte[] cmd = null;
        try {
            cmd = text.getBytes("GBK");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // 文字后恢复默认字体、左对齐和正常字号
        byte[] array = new byte[font.length + cmd.length
                                + alignCmd.length + font_size.length
                                + EscPosCommands.STYLE_NORMAL.length
                                + EscPosCommands.ALIGN_LEFT.length
                                + EscPosCommands.SIZE_NORMAL.length];
    
        // Each offset advances by the length of the piece just copied, so the pieces sit back to
        // back; the last copy needs no advance.
        int offset = 0;
        System.arraycopy(font, 0, array, offset, font.length);
        offset += font.length;
        System.arraycopy(alignCmd, 0, array, offset, alignCmd.length);
        offset += alignCmd.length;
        System.arraycopy(font_size, 0, array, offset, font_size.length);
        offset += font_size.length;
        System.arraycopy(cmd, 0, array, offset, cmd.length);
        offset += cmd.length;
        System.arraycopy(EscPosCommands.STYLE_NORMAL, 0, array, offset, EscPosCommands.STYLE_NORMAL.length);
        offset += EscPosCommands.STYLE_NORMAL.length;  
        System.arraycopy(EscPosCommands.ALIGN_LEFT, 0, array, offset, EscPosCommands.ALIGN_LEFT.length);
        offset += EscPosCommands.ALIGN_LEFT.length;
        System.arraycopy(EscPosCommands.SIZE_NORMAL, 0, array, offset, EscPosCommands.SIZE_NORMAL.length);

        return array;
    
    }

	@Override
	public byte[] encodeAligned(String text, Alignment alignment) {
        // A null alignment matches no branch and keeps ALIGN_LEFT.
        byte[] alignCmd = EscPosCommands.ALIGN_LEFT;
        if (alignment == Alignment.CENTER) {
            alignCmd = EscPosCommands.ALIGN_CENTER;
        }
        if (alignment == Alignment.LEFT) {
            alignCmd = EscPosCommands.ALIGN_LEFT;
        }
        if (alignment == Alignment.RIGHT) {
            alignCmd = EscPosCommands.ALIGN_RIGHT;
        }
        
        byte[] cmd = null;
        try {
            cmd = text.getBytes("GBK");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        
        // The size counts the alignCmd length twice, once for the chosen command and once for the
        // trailing ALIGN_LEFT. This relies on ALIGN_LEFT being as long as the chosen command.
        byte[] array = new byte[alignCmd.length * 2 + cmd.length];
        int offset = 0;
        System.arraycopy(alignCmd, 0, array, offset, alignCmd.length);
        offset += alignCmd.length;
        System.arraycopy(cmd, 0, array, offset, cmd.length);
        offset += cmd.length;
        // Restores left alignment so that later segments, such as LabelValueLine output, are not
        // centered.
        System.arraycopy(EscPosCommands.ALIGN_LEFT, 0, array, offset, EscPosCommands.ALIGN_LEFT.length);
        return array;
	}
   
    

}
