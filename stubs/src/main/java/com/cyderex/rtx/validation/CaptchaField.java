// Stand-in for the maker's runtime, which cannot be had: only the members this project calls.
package com.cyderex.rtx.validation;

import com.cyderex.rtx.RTXBLOBData;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.core.DescriptorModelService;

import com.octo.captcha.CaptchaFactory;
import com.octo.captcha.component.image.backgroundgenerator.UniColorBackgroundGenerator;
import com.octo.captcha.component.image.fontgenerator.RandomFontGenerator;
import com.octo.captcha.component.image.textpaster.RandomTextPaster;
import com.octo.captcha.component.image.wordtoimage.ComposedWordToImage;
import com.octo.captcha.component.word.wordgenerator.RandomWordGenerator;
import com.octo.captcha.engine.GenericCaptchaEngine;
import com.octo.captcha.image.gimpy.GimpyFactory;
import com.octo.captcha.service.captchastore.FastHashMapCaptchaStore;
import com.octo.captcha.service.multitype.GenericManageableCaptchaService;
import com.octo.captcha.service.image.ImageCaptchaService;

import java.awt.Color;

import javax.servlet.http.HttpSession;

import org.dom4j.Element;

/**
 * A captcha field of the model, <field id="..." type="captcha"/>. Showing it puts the web layer's
 * CaptchaImage, drawn by jcaptcha, into the HTTP session under the image's name, which is the
 * session path the field's image is served at.
 */
public final class CaptchaField {
  private static final ImageCaptchaService SERVICE = new GenericManageableCaptchaService(
      new FastHashMapCaptchaStore(),
      new GenericCaptchaEngine(new CaptchaFactory[] {new GimpyFactory(
          new RandomWordGenerator("abcdefghjkmnpqrstuvwxyz23456789"),
          new ComposedWordToImage(new RandomFontGenerator(Integer.valueOf(24), Integer.valueOf(30)),
              new UniColorBackgroundGenerator(Integer.valueOf(160), Integer.valueOf(50)),
              new RandomTextPaster(Integer.valueOf(5), Integer.valueOf(6), Color.BLACK)))}),
      180, 100000, 75000);

  private CaptchaField() {
  }

  /** Puts the image of the captcha field into the session; returns its session path. */
  public static String publish(RTXManager rtx, HttpSession session, String fieldId) throws RTXException {
    Element field = ((DescriptorModelService) rtx.getModelService()).find("field", fieldId);
    if (field == null || !"captcha".equals(field.attributeValue("type"))) {
      throw new RTXException("No captcha field '" + fieldId + "' in the model");
    }
    try {
      RTXBLOBData image = (RTXBLOBData) Class.forName("com.cyderex.struts.validation.CaptchaImage", true,
          Thread.currentThread().getContextClassLoader())
          .getConstructor(new Class[] {HttpSession.class, String.class, ImageCaptchaService.class})
          .newInstance(new Object[] {session, fieldId, SERVICE});
      session.setAttribute(image.getName(), image);
      return image.getName();
    } catch (Exception e) {
      throw new RTXException("Unable to create the captcha image of field '" + fieldId + "'", e);
    }
  }
}
