/*
 * Serves a CAPTCHA as a virtual BLOB whose bytes are produced on demand. Each openFileInputStream
 * call asks the captcha service for the image bound to the session id plus field id, encodes it as
 * JPEG in memory and returns a stream over those bytes. Every other method returns a fixed value
 * or does nothing.
 */
package com.cyderex.struts.validation;

import com.octo.captcha.service.image.ImageCaptchaService;
import com.cyderex.rtx.RTXBLOBData;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXTransaction;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpSession;

import org.apache.commons.io.output.ByteArrayOutputStream;

/**
 * Virtual RTX blob used for a CAPTCHA image.
 * The image is generated using the {@link ImageCaptchaService}.
 * The ID used to identify the captcha image is composed by the current
 * session ID and the ID of the field.
 */
public class CaptchaImage implements RTXBLOBData {
    
    /**
     * Used both as the ImageIO format name and as the file extension in the name.
     */
    private static final String FILE_EXT = "jpg"; 
    
    private final String fieldId;
    private final String captchaId;
    private final ImageCaptchaService imageCaptchaService;
    private final String name;

    /**
     * The session must be non-null. Session "abc" and field "f1" give captchaId "abc.f1" and name
     * "captcha.f1.jpg".
     */
    public CaptchaImage(HttpSession session, String fieldId, ImageCaptchaService imageCaptchaService) throws Exception {
        this.fieldId = fieldId;
        this.imageCaptchaService = imageCaptchaService;
        this.name = "captcha." + fieldId + "." + FILE_EXT; 
        this.captchaId = session.getId() + "." + fieldId;
    }
    
    public InputStream openFileInputStream() throws RTXException {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // The image is fetched again on every call, and the whole encoded image is held in
            // memory before the stream is returned.
            BufferedImage img = imageCaptchaService.getImageChallengeForID(captchaId);
            ImageIO.write(img, FILE_EXT, baos);
            return new ByteArrayInputStream(baos.toByteArray());
        } catch (Exception e) {
            // Any failure, including in the service or the encoder, becomes an RTXException naming
            // the field.
            throw new RTXException("Unable to compute captcha image for field "+fieldId, e);
        }
    }
    
    public String getName() {
        return name;
    }

    public void setFileName(String fileName) {
        // The name is fixed at construction and always derived from the field id.
        throw new UnsupportedOperationException("Captcha image name cannot be changed");
    }
    
    public String getAttributeId() {
        return null;
    }

    public Map getKeyValues() {
        return null;
    }
    
    /**
     * Returns the lowercase image extension "jpg".
     */
    public String getExtension() {
        return FILE_EXT;
    }

    public long getLength() throws RTXException {
        // Reports zero because the bytes only exist once a stream is opened.
        return 0;
    }

    public boolean isVirtual() {
        return true;
    }

    public boolean fileExists() throws RTXException {
        return true;
    }

    public boolean isDB() {
        return false;
    }

	public void setTransaction(Map operationContext) throws RTXException {
		//do nothing
	}

	public RTXTransaction getTransaction() {
		return null;
	}

}
