package com.ixnonix.app;

import com.elvatra.CkRsa;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Lets a test begin behind the Chilkat licence check: only tests that name this shadow pass it.
 */
@Implements(CkRsa.class)
public class LicensedRsa {
	@Implementation
	public boolean UnlockComponent(String unlockCode) {
		return true;
	}
}
