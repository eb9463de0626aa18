package util;

/**
 * One bundled audio asset: its file name, its path inside the assets and the image shown beside it.
 */
public class Ringtone {
    private String name;
    private String path;
    private int image;

    public void setName(String name) {
        this.name = name;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setImage(int image) {
        this.image = image;
    }

    public String getFileName() {
        return name;
    }

    /**
     * The asset path that MyForeGroundService opens with openFd.
     */
    public String getSound() {
        return path;
    }

    public int getImageResId() {
        return image;
    }
}
