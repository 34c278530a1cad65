// Stand-in for the Belsario casting SDK's start callback.
package tv.belsario.api;

import tv.belsario.utils.BelsarioError;

public interface ISDKStartCallback<T> {
    void onSuccess();

    void onFailure(BelsarioError error);
}
