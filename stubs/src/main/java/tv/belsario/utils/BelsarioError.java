// Stand-in for the Belsario casting SDK's error type: a title and a message.
package tv.belsario.utils;

public class BelsarioError {
    private final String title;
    private final String message;

    public BelsarioError(String title, String message) {
        this.title = title;
        this.message = message;
    }

    public static BelsarioError newError(String message) {
        return new BelsarioError("Error", message);
    }

    public String getMessage() { return message; }

    @Override
    public String toString() { return title + " " + message; }
}
