/*
 * Pairs a click URL with animation frames that are handed out one per call in a loop.
 */
import javax.microedition.lcdui.Image;

public class AD_CLASS {
    public String clickURL;   // URL to go when clicked
    public Image[] adImg;   // animation image
    private int current = -1;

    public AD_CLASS(String click, Image[] img) {
        clickURL = click;
        adImg = img;
    }
    
    public Image getImage() {
        // The index starts at -1, so the first call yields frame 0.
        current++;
        if (current >= adImg.length) {
            current = 0;
        }
        return adImg[current];
    }

}
