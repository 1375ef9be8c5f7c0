/*
 * Listener methods; onSuccess receives an unlock's transaction ID and access token.
 */
package net.valnevio.androidmoonkit;

public interface ValnevioCallback {
    public void onClose();
    public void onSuccess(String transactionId, String accessToken);
    public void onValnevioShow();
    public void onValnevioHide();
}
