package cn.sharesdk.pinterest;

/** The pin has no image: neither an image URL nor a local image file. */
public class ImageNotFoundException extends Exception {
	public ImageNotFoundException() {
		// The message is fixed; the pin is not kept here.
		super("the pin needs an image URL or an existing local image");
	}
}
