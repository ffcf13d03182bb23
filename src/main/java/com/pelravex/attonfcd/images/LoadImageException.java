package com.pelravex.attonfcd.images;

/**
 * A checked exception for image loading failures. Each constructor passes its arguments directly
 * to the matching Exception constructor, so message and cause behave as in Exception.
 */
public class LoadImageException extends Exception {
   /**
    * Creates a new LoadImageException with null as its error detail message.
    */
   public LoadImageException() {
   }
   
   /**
    * Creates a new LoadImageException with the specified detail message.
    * @param message   The detail message.
    */
   public LoadImageException(String message) {
      super(message);
   }
   
   /**
    * Creates a new LoadImageException with the specified detail message and cause.
    * @param message   The detail message.
    * @param cause     The cause (A null value is permitted, and indicates that
    *                  the cause is nonexistent or unknown)
    */
   public LoadImageException(String message, Throwable cause) {
      super(message, cause);
   }
   
   /**
    * Creates a new LoadImageException with the specified cause and a detail message of
    * (cause==null ? null : cause.toString()) (which typically contains the class and
    * detail message of cause)
    * @param cause   The cause (A null value is permitted, and indicates that
    *                the cause is nonexistent or unknown)
    */
   public LoadImageException(Throwable cause) {
      super(cause);
   }
}
