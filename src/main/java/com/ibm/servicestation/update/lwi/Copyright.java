package com.ibm.servicestation.update.lwi;

/**
 * Class containing copyright string
 */
public class Copyright {
	/**
	 * This is a compile-time constant, so classes that reference it embed the text. Recompile them
	 * after changing it.
	 */
	public static final String IBM_COPYRIGHT = "Acme Confidential\nService Station Version 1 Release 1\n(C) Copyright Acme Ltd. 2011"; //$NON-NLS-1$

}
