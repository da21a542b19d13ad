/*
 * Lists the accessory families and answers, for each family, whether it can run transactions and
 * whether it offers a printer or a tipping component. Any other component type gives false.
 */
package io.mpos.accessories;

import io.mpos.accessories.components.AccessoryComponentType;

public enum AccessoryFamily {

	UNKNOWN, 
	MIURA_MPI, 
	VERIFONE_E105, 
	VERIFONE_VIPA, 
	BBPOS_CHIPPER, 
	BBPOS_WISEPAD,
	// PRINTING ONLY
	SEWOO,
	MOCK;
	
	/**
	 * Only UNKNOWN and SEWOO reach the default branch and return false; every other constant
	 * returns true.
	 */
	public boolean supportsTransactions(){
		switch (this) {
			case MOCK:
			case MIURA_MPI:
			case VERIFONE_E105: 
			case VERIFONE_VIPA:
			case BBPOS_CHIPPER:
			case BBPOS_WISEPAD:
				return true;
			default:
				return false;
		}
	}
	
	public boolean supportsComponent(AccessoryComponentType type){
		if (type == AccessoryComponentType.PRINTER) {
			switch (this) {
				case MOCK: 
				case SEWOO:
				return true;
				default:
				return false;
			}
		} else if (type == AccessoryComponentType.TIPPING) {
			switch (this) {
				case MOCK: 
				case MIURA_MPI:
				return true;
				default:
				return false;
			}
		}
		return false;
	}
}
