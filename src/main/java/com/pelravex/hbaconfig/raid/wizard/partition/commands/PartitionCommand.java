package com.pelravex.hbaconfig.raid.wizard.partition.commands;

import com.pelravex.vda.RaidGroup;

import java.io.IOException;

/**
 * Interface that defines a partition command.
 */
public interface PartitionCommand
{
	
	/**
	 * Execute this partition command on the monitored raid group. 
	 * @param raidGroup - the monitored raid group this command was created against.
	 * @throws IOException thrown when the command cannot be completed due to an error related to the I/O.
	 */
	public void execute(RaidGroup raidGroup) throws IOException;
	
	/**
	 * Get a brief description of this partition command.
	 * @return a one-line description of this partition command. 
	 */
	public String getBriefDescription();
	
	/**
	 * Get a detailed description of this partition command.
	 * @return a one-line description of this partition command. 
	 */
	public String getDescription();
}
