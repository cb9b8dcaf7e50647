/**
 * Runnable that hands its stored resource name to Platform.runTask and prints the stack trace of
 * any exception instead of letting it escape run.
 */
final class BackgroundTask implements Runnable {
    private final String resourceName;

    BackgroundTask(String resourceName) {
        this.resourceName = resourceName;
    }

    public final void run() {
        try {
            Platform.runTask(resourceName);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
