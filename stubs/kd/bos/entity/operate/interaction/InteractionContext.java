// Stand-in for the Kingdee platform class of this name, written from this project's calls.
// What an operation asks the user to confirm (the operation stand-in never asks).
package kd.bos.entity.operate.interaction;

public class InteractionContext {
    private String simpleMessage;

    public String getSimpleMessage() {
        return simpleMessage;
    }
}
