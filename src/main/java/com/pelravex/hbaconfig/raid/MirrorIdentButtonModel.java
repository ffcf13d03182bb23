/*
 * Restricts the RAID group identify button model to one mirror index, fixed when the model is
 * built. It reads and sets the identify state for that mirror only, sending requests through the
 * group's manager. It enables itself only when the model is accessible and exactly one mirrored
 * group that has this mirror is selected.
 */
package com.pelravex.hbaconfig.raid;

import com.pelravex.vda.RaidGroup;
import com.pelravex.vda.RaidManager;

import java.io.IOException;

@SuppressWarnings("serial")
class MirrorIdentButtonModel extends RgIdentButtonModel {
        
        private final int mirror;

        MirrorIdentButtonModel( RaidManager manager, int mirror ) {
            super(manager);
            this.mirror = mirror;
        }

        @Override
        protected boolean isIdentifying( RaidGroup group ) {
            RaidGroup.Attributes attrs = group.getAttributes();
            // Non-mirrored groups report false without querying any mirror's state.
            if( !attrs.getType().isMirrored() ) return false;
            return attrs.isIdentifying(mirror);
        }

        @Override
        protected void identify( RaidGroup group, boolean on ) throws IOException {
            group.getManager().identify( group, mirror, on );
        }
        
        @Override
        void update(){
            if( !isAccessible() || selected.size() != 1 ){
                super.setEnabled( false );
            }else{
                RaidGroup.Attributes attrs = selected.iterator().next().getAttributes();
                // The mirror index must be below the group's width: with a width of 2, mirrors 0
                // and 1 are enabled and mirror 2 is not.
                super.setEnabled( (attrs.getType().isMirrored()) && (mirror < attrs.getMirrorWidth()) );
            }
        }
        
    }
