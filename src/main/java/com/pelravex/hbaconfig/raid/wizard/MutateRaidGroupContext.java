package com.pelravex.hbaconfig.raid.wizard;

import com.pelravex.vda.ModifiedGeometryBuilder;
import com.pelravex.vda.RaidGroup;
import com.pelravex.vda.RaidManager;

public abstract class MutateRaidGroupContext extends RaidGroupContext {
   
   protected final RaidGroup m_raidGroup;
   
   /**
    * Constructs a context for modifying an existing RAID group, using a
    * geometry builder created for that group by its manager.
    */
   public MutateRaidGroupContext(RaidGroup raidGroup) {
      // getGeometryBuilder() casts this builder, so newGeometryBuilder(raidGroup) must return a
      // ModifiedGeometryBuilder.
      super(
         raidGroup.getManager(),
         raidGroup.getManager().newGeometryBuilder(raidGroup)
      );
      m_raidGroup = raidGroup;
   }
   
   public final RaidGroup getRaidGroup() {
      return m_raidGroup;
   }
   
   @Override
   public final RaidManager getRaidManager() {
      // This is the same manager passed to the superclass constructor.
      return m_raidGroup.getManager();
   }
   
   @Override
   public final ModifiedGeometryBuilder getGeometryBuilder() {
      return (ModifiedGeometryBuilder)geometryBuilder;
   }
   
}
