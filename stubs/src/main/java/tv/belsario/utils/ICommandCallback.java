// Stand-in for the Belsario casting SDK's result callback.
package tv.belsario.utils;

public interface ICommandCallback<T> {
    void onSuccess(T result);

    void onFailure(BelsarioError error);
}
