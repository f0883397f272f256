// Stand-in for a type of the JDK's old JPEG codec, gone since Java 7: see ImageFormatException.
package com.sun.image.codec.jpeg;

public interface JPEGImageEncoder {
}
