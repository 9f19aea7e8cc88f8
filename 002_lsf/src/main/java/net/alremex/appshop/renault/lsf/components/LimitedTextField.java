/*
 * Caps the text at maxLength by working out, before each edit, the length the text would have
 * afterwards. An edit that would exceed the cap is dropped whole, not truncated.
 */
package net.alremex.appshop.renault.lsf.components;

import javafx.scene.control.TextField;

/**
 * Text field that refuses input beyond maxLength characters (no limit when 0).
 */
public class LimitedTextField extends TextField {

    private int maxLength;

    public int getMaxLength() {
        return maxLength;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    @Override
    public void replaceText(int start, int end, String text) {
        // For example, length 8, max 10, replacing 2 characters with 4: 8-2+4=10, so the edit is
        // accepted.
        if (maxLength <= 0 || getLength() - (end - start) + text.length() <= maxLength) {
            super.replaceText(start, end, text);
        }
    }

    @Override
    public void replaceSelection(String text) {
        int selected = getSelection().getLength();
        if (maxLength <= 0 || getLength() - selected + text.length() <= maxLength) {
            super.replaceSelection(text);
        }
    }
}
