// Stand-in for the host platform's OperationResult (kd.bos.entity.operate.result): written from the project's calls.
package kd.bos.entity.operate.result;

public class OperationResult {
    private boolean success;

    public OperationResult() {
    }

    public OperationResult(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() { return success; }

    public void setSuccess(boolean success) { this.success = success; }
}
