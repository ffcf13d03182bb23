/*
 * Pairs each adapter family constant with a name string and the NVRAM channel type it uses, both
 * set once by the private constructor and read back through the two getters. Every constant except
 * UNKNOWN names a channel type; UNKNOWN's type is null.
 */
package com.pelravex.hba;

import com.pelravex.service.host.HbaNvramChannel;

/**
 * This <TT>enum</TT> defines the different adapter
 * families.
 */
public enum AttoHBAFamily
{
	/** The adapter family is not known. */
	UNKNOWN("unknown", null),

	/**
	 * Several families share one channel type (EXPRESS_FC, EXPRESS_FC2 and the Celerity and
	 * Thunderlink FC entries all give FC), so the type alone cannot tell families apart.
	 */
	EXPRESS("Express", HbaNvramChannel.Type.SCSI),
	EXPRESS2("Express2", HbaNvramChannel.Type.U320),
	EXPRESS_FC("ExpressFc", HbaNvramChannel.Type.FC),
	EXPRESS_FC2("ExpressFc2", HbaNvramChannel.Type.FC),

	ESASRAID("EsasRaid", HbaNvramChannel.Type.SAS),

	ESASRAID2("EsasRaid2", HbaNvramChannel.Type.SAS),

	ESASHBA("EsasHba", HbaNvramChannel.Type.SAS),

	ESASHBA2("EsasHba2", HbaNvramChannel.Type.SAS),

	ESASHBA3("EsasHba3", HbaNvramChannel.Type.SAS),

	ESASHBA4("EsasHba4", HbaNvramChannel.Type.SAS),

	/**
	 * The adapter is a Fibre Channel host bus adapter.
	 */
	CELERITY_FC("Celerity", HbaNvramChannel.Type.FC),

	/**
	 * The adapter is a Fibre Channel host bus adapter.
	 */
	CELERITY_FC8("Celerity8", HbaNvramChannel.Type.FC),

	FASTFRAME("FastFrame", HbaNvramChannel.Type.CNA),

	THUNDERLINK_FC("TlFc8", HbaNvramChannel.Type.FC),
	THUNDERLINK_CNA("Tlnc", HbaNvramChannel.Type.CNA),
	THUNDERLINK_HBA("TlSasHba", HbaNvramChannel.Type.SAS),
	THUNDERSTREAM("TsSasRaid2", HbaNvramChannel.Type.SAS),
	CELERITY_FC16("Celerity16", HbaNvramChannel.Type.FC),
	THUNDERLINK_FC16("TlFc16", HbaNvramChannel.Type.FC),
	THUNDERLINK_HBA2("TlSasHba2", HbaNvramChannel.Type.SAS);



	public String getFamilyName() {
		return this.familyName;
	}


	/**
	 * Returns null for UNKNOWN, so a caller must check before using the type.
	 */
	public HbaNvramChannel.Type getNvramType() {
		return this.nvramType;
	}


	private AttoHBAFamily(String familyName, HbaNvramChannel.Type nvramType)
	{
		this.familyName = familyName;
		this.nvramType = nvramType;
	}


	/**
	 * Both fields are final, because each constant is a single instance shared by every caller.
	 */
	private final String familyName;
	private final HbaNvramChannel.Type nvramType;

}
