// Stand-in for the host platform's OperationResult: success, validation messages and the message a plug-in sets.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.validate.ErrorLevel;

public class OperationResult {
    private boolean success;
    private String message;
    private boolean showMessage;
    private final List<Message> validateMessages = new ArrayList<>();

    /** One validation message: the row's index in the batch, its level and text. */
    public static class Message {
        public final int row;
        public final ErrorLevel level;
        public final String text;

        public Message(int row, ErrorLevel level, String text) {
            this.row = row;
            this.level = level;
            this.text = text;
        }

        @Override
        public String toString() {
            return "row " + row + " " + level + ": " + text;
        }
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public boolean isShowMessage() {
        return showMessage;
    }

    public void setShowMessage(boolean showMessage) {
        this.showMessage = showMessage;
    }

    public List<Message> getValidateMessages() {
        return validateMessages;
    }
}
