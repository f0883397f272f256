// Stand-in for a class of the JDK's old JPEG codec, gone since Java 7. jcaptcha 1.0's ImageCaptcha
// names it, JPEGImageDecoder and JPEGImageEncoder in its serialization code, so they must exist for
// any image captcha to load; that code never runs here.
package com.sun.image.codec.jpeg;

public class ImageFormatException extends RuntimeException {
  private static final long serialVersionUID = 1L;
}
