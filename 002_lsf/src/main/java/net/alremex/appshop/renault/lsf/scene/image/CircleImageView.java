/*
 * Image view clipped to a circle of radius 25 centred at (25, 25), showing a 50 by 50 disc.
 */
package net.alremex.appshop.renault.lsf.scene.image;

import javafx.scene.image.ImageView;
import javafx.scene.shape.Circle;

public class CircleImageView extends ImageView {

    public CircleImageView() {
        int radius = 25;
        setClip(new Circle(radius, radius, radius));
    }

}
