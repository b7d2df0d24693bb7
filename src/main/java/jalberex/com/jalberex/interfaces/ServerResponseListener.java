package jalberex.com.jalberex.interfaces;

public interface ServerResponseListener {
    void responseListener(String response);

    /**
     * Gets the HTTP status of a refused request, or 0 when the server could not be reached.
     */
    void errorListener(int errorCode);
}
