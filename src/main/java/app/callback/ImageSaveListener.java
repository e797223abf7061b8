/*
 * Callback that receives one image's name together with its raw bytes.
 */
package app.callback;

public interface ImageSaveListener {
    void onImageData(String name, byte[] data);
}
