/*
 * Loads Swing icons from image resources stored beside this class and keeps each one in a shared
 * map so that later requests reuse it. Every public getter passes a fixed file name to
 * retrieveImage, which checks the map first and only reads the resource on a miss.
 */
package com.pelravex.attonfcd.images;

import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.swing.ImageIcon;

public class ImageCache {
   /**
    * Keyed by resource file name, and wrapped in the static block as a synchronized map, so each
    * single get or put is synchronized.
    */
   private static final Map<String, ImageIcon> IMAGE_CACHE;
   
   private static final String ATTO_BILLBOARD_IMG = "nca-AttoBillboardImage.png";
   private static final String ATTO_LARGE_ICON = "nca-AttoIconLarge.png";
   private static final String ATTO_SMALL_ICON = "nca-AttoIconSmall.png";
   private static final String BLUE_BACK_ARROW_ICON = "nca-BlueBackArrowIcon.png";
   private static final String BLUE_BACK_ARROW_WITH_LINE_ICON = "nca-BlueBackArrowWithLineIcon.png";
   private static final String BLUE_FORWARD_ARROW_ICON = "nca-BlueForwardArrowIcon.png";
   private static final String BLUE_FORWARD_ARROW_WITH_LINE_ICON = "nca-BlueForwardArrowWithLineIcon.png";
   private static final String SMALL_BLUE_I_ICON = "nca-SmallBlueIIcon.png";
   private static final String WARNING_LARGE_ICON = "nca-WarningIconLarge.png";
   private static final String WARNING_SMALL_ICON = "nca-WarningIconSmall.png";
   
   private ImageCache() {
   }
   
   private static ImageIcon retrieveImage(String imageName) {
      ImageIcon image = IMAGE_CACHE.get(imageName);
      
      if(image == null) {
         if(imageName == null || "".equals(imageName))
            throw new IllegalArgumentException("The image name cannot be null or the empty string");
         // A relative name such as nca-AttoIconSmall.png resolves against this class's package, so
         // the file must sit in the matching resource folder.
         URL imageURL = ImageCache.class.getResource(imageName);
         
         // A missing resource yields null and is not stored, so each later call for that name
         // looks it up again.
         if(imageURL == null)
            return null;
         else {
            image = new ImageIcon(imageURL);
            // Stored after the first load, so a second getSmallAttoIcon call returns the same
            // ImageIcon instance.
            IMAGE_CACHE.put(imageName, image);
         }
      }
      
      return image;
   }
   
   public static ImageIcon getAttoBillboardImage() {
      return retrieveImage(ATTO_BILLBOARD_IMG);
   }
   
   public static ImageIcon getLargeAttoIcon() {
      return retrieveImage(ATTO_LARGE_ICON);
   }
   
   public static ImageIcon getSmallAttoIcon() {
      return retrieveImage(ATTO_SMALL_ICON);
   }
   
   public static ImageIcon getBlueBackArrowIcon() {
      return retrieveImage(BLUE_BACK_ARROW_ICON);
   }
   
   public static ImageIcon getBlueBackArrowWithLineIcon() {
      return retrieveImage(BLUE_BACK_ARROW_WITH_LINE_ICON);
   }
   
   public static ImageIcon getBlueForwardArrowIcon() {
      return retrieveImage(BLUE_FORWARD_ARROW_ICON);
   }
   
   public static ImageIcon getBlueForwardArrowWithLineIcon() {
      return retrieveImage(BLUE_FORWARD_ARROW_WITH_LINE_ICON);
   }
   
   public static ImageIcon getSmallBlueIIcon() {
      return retrieveImage(SMALL_BLUE_I_ICON);
   }
   
   public static ImageIcon getLargeWarningIcon() {
      return retrieveImage(WARNING_LARGE_ICON);
   }
   
   public static ImageIcon getSmallWarningIcon() {
      return retrieveImage(WARNING_SMALL_ICON);
   }
   
   static {
      IMAGE_CACHE = Collections.synchronizedMap(new HashMap<String, ImageIcon>());
   }
}
