/*
 * Accepts drops of Unallocated arrays passed as object references within one JVM and hands them to
 * the subclass's importData(JComponent, Unallocated[]). It never exports: it offers no source
 * actions and creates no transferable.
 */
package com.pelravex.hbaconfig.raid;

import com.pelravex.vda.Unallocated;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

import javax.swing.JComponent;
import javax.swing.TransferHandler;

public abstract class UnallocatedBlockDeviceTransferHandler extends TransferHandler {
   
   protected static final DataFlavor FLAVOR;
   
   static {
      try {
         // The flavor's representation class is the Unallocated array class, so canImport can
         // compare array component types.
         FLAVOR = new DataFlavor(
            "application/x-java-jvm-local-objectref; class=\""+Unallocated[].class.getName()+"\""
         );
      }catch(ClassNotFoundException cnfe) {
         throw new ExceptionInInitializerError(cnfe);
      }
   }
   
   @Override
   public boolean canImport(JComponent comp, DataFlavor[] transferFlavors) {
      // Any flavor with the same primary type whose array component type is Unallocated or a
      // subtype matches; a non-array flavor has a null component type and is skipped.
      Class<?> desired = FLAVOR.getRepresentationClass().getComponentType();
      for(DataFlavor flavor : transferFlavors) {
         Class<?> fc = flavor.getRepresentationClass().getComponentType();
         if(FLAVOR.getPrimaryType().equals(flavor.getPrimaryType()) && fc!=null && desired.isAssignableFrom(fc)) {
            return true;
         }
      }
      return false;
   }
   
   @Override
   public boolean importData(JComponent comp, Transferable t) {
      try {
         // The cast below runs only after the transferable confirms this exact flavor.
         if(!t.isDataFlavorSupported(FLAVOR)) return false;
         return importData(comp, (Unallocated[])t.getTransferData(FLAVOR));
      }catch(UnsupportedFlavorException ufe) {
         ufe.printStackTrace();
      }catch(IOException ioe) {
         ioe.printStackTrace();
      }
      // Reached when the flavor is unsupported or getting the data threw.
      return false;
   }
   
   @Override
   public int getSourceActions(JComponent c) {
      return NONE;
   }
   
   @Override
   protected Transferable createTransferable(JComponent c) {
      return null;
   }
   
   protected abstract boolean importData(JComponent comp, Unallocated[] unallocated);
   
}
