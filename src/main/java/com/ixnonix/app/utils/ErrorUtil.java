/*
 * Maps a numeric status code to a pair of localized strings read from the app's string resources:
 * a heading in slot 0 and a detail message in slot 1. The single static method takes its resources
 * from the application-wide context that IxnonixApplication exposes, so it needs no Context
 * argument, but that context must be available before the first call. A switch on the exact code
 * picks both resource ids. The heading is shared by a band of codes, while the detail id mostly
 * follows the err_<code> naming. A code with no case returns an array whose two slots are both
 * null.
 */
package com.ixnonix.app.utils;

import android.content.Context;

import com.ixnonix.app.IxnonixApplication;
import com.ixnonix.app.R;

/**
 * Holds no state and has no instances in use, since its only member is static. Each call allocates
 * a new array, so a caller may keep or change the result without affecting later calls or other
 * callers.
 */
public class ErrorUtil {
	
	/**
	 * Returns an array whose length is two whether or not the code matched. For example,
	 * getError(2003) gives the err_2_notfound heading in index 0 and err_2003 in index 1. Nothing
	 * is derived arithmetically from the digits: 2003 and 3002 share no text unless their cases
	 * name the same resources. Because Java rejects duplicate case labels, adding a second case
	 * for a code already listed stops the build.
	 */
	public static String[] getError(int statuscode){
		// Both slots start as null and stay null when no case matches, for example for -2 or 7000.
		// That pair of nulls is the only sign of an unknown code, so a caller that shows both
		// slots should test for null before displaying them.
		String[] message = new String[2];

		// Fetched from the application class instead of being passed in, so this lookup can run
		// from code that holds no Activity or View. The strings come from that context's resources
		// at the moment of the call. A locale change between two calls can therefore return
		// different text for the same code.
		Context mContext = IxnonixApplication.getContext();

		// Every branch ends with break and writes both slots unconditionally. A case added without
		// break would fall through into the next case, and that case's strings would overwrite
		// both slots. Since each branch is self-contained, the textual order of the cases has no
		// effect on the result.
		switch (statuscode) {
			// The only negative code. It takes the generic err_1_exception heading, and its detail
			// id is err_0_exception rather than an id built from its own number. A trace for -1:
			// slot 0 gets err_1_exception, slot 1 gets err_0_exception, and break leaves the
			// switch.
			case -1:
				// getString(int) returns the resource as a plain String, so any styling markup
				// stored in the resource is not carried into the returned text.
				message[0] = mContext.getResources().getString(R.string.err_1_exception);
				message[1] = mContext.getResources().getString(R.string.err_0_exception);
				break;
			// Code 0 shares the err_1_exception heading with -1 but gets a formatted detail.
			case 0:
				message[0] = mContext.getResources().getString(R.string.err_1_exception);
				// The only formatted string here: String.format places the app_name resource into
				// err_0_connection. That resource needs a placeholder such as %s for the name to
				// appear, because extra arguments are ignored when there is no specifier for them.
				// A second placeholder would throw MissingFormatArgumentException, since only one
				// argument is supplied.
				message[1] = String.format(mContext.getResources().getString(R.string.err_0_connection), mContext.getResources().getString(R.string.app_name));
                break;
			// 101 and 102 keep the err_1_exception heading and differ from each other only in the
			// detail id, err_101 and err_102.
			case 101:
				message[0] = mContext.getResources().getString(R.string.err_1_exception);
				message[1] = mContext.getResources().getString(R.string.err_101);
                break;	
			case 102:
				message[0] = mContext.getResources().getString(R.string.err_1_exception);
				message[1] = mContext.getResources().getString(R.string.err_102);
                break;	
			// 999 falls numerically between the 100s and the 1000s, yet it gets the same exception
			// heading. The switch matches exact values and has no range test, so no code is
			// grouped by its magnitude.
			case 999:
				message[0] = mContext.getResources().getString(R.string.err_1_exception);
				message[1] = mContext.getResources().getString(R.string.err_999);
                break;
			// 401 takes the err_1_exception heading but uses err_2001 as its detail. Its second
			// slot is therefore the same text that code 2001 shows under the err_2_notfound
			// heading, and editing err_2001 changes the message for both codes.
			case 401:
				message[0] = mContext.getResources().getString(R.string.err_1_exception);
				message[1] = mContext.getResources().getString(R.string.err_2001);
                break;
			// 1001 to 1005 form a run under the err_1_exception heading, and only the detail id
			// follows the code. A trace for 1003: slot 0 gets err_1_exception and slot 1 gets
			// err_1003.
			case 1001:
				message[0] = mContext.getResources().getString(R.string.err_1_exception);
				message[1] = mContext.getResources().getString(R.string.err_1001);
                break;
			case 1002:
				message[0] = mContext.getResources().getString(R.string.err_1_exception);
				message[1] = mContext.getResources().getString(R.string.err_1002);
                break;
			case 1003:
				message[0] = mContext.getResources().getString(R.string.err_1_exception);
				message[1] = mContext.getResources().getString(R.string.err_1003);
                break;	
			case 1004:
				message[0] = mContext.getResources().getString(R.string.err_1_exception);
				message[1] = mContext.getResources().getString(R.string.err_1004);
                break;
			// 1005 is the highest code that takes the exception heading. 1006 and every value up
			// to 2000 match no case and return two nulls.
			case 1005:
				message[0] = mContext.getResources().getString(R.string.err_1_exception);
				message[1] = mContext.getResources().getString(R.string.err_1005);
                break;
			// From 2001 the heading becomes err_2_notfound. It is a single resource, so editing it
			// retitles all six not-found codes at once.
			case 2001:
				message[0] = mContext.getResources().getString(R.string.err_2_notfound);
				message[1] = mContext.getResources().getString(R.string.err_2001);
                break;
			case 2002:
				message[0] = mContext.getResources().getString(R.string.err_2_notfound);
				message[1] = mContext.getResources().getString(R.string.err_2002);
                break;	
			case 2003:
				message[0] = mContext.getResources().getString(R.string.err_2_notfound);
				message[1] = mContext.getResources().getString(R.string.err_2003);
                break;
			// A trace for 2004: the switch lands here, slot 0 gets err_2_notfound, slot 1 gets
			// err_2004, and break returns the filled array.
			case 2004:
				message[0] = mContext.getResources().getString(R.string.err_2_notfound);
				message[1] = mContext.getResources().getString(R.string.err_2004);
                break;
			case 2005:
				message[0] = mContext.getResources().getString(R.string.err_2_notfound);
				message[1] = mContext.getResources().getString(R.string.err_2005);
                break;
			// 2006 closes the not-found band. Any code from 2007 up to 3000 has no case here.
			case 2006:
				message[0] = mContext.getResources().getString(R.string.err_2_notfound);
				message[1] = mContext.getResources().getString(R.string.err_2006);
                break;	
			// 3001 opens the band that shares the err_3_required heading. Each code in it reads
			// its own err_<code> detail, so a new code in this band needs both a case here and a
			// matching string resource.
			case 3001:
				// R.string ids are generated from the resource files at build time. Removing or
				// renaming a string that a case refers to therefore fails the build instead of
				// failing at run time.
				message[0] = mContext.getResources().getString(R.string.err_3_required);
				message[1] = mContext.getResources().getString(R.string.err_3001);
                break;	
			case 3002:
				message[0] = mContext.getResources().getString(R.string.err_3_required);
				message[1] = mContext.getResources().getString(R.string.err_3002);
                break;	
			case 3003:
				message[0] = mContext.getResources().getString(R.string.err_3_required);
				message[1] = mContext.getResources().getString(R.string.err_3003);
                break;	
			case 3004:
				message[0] = mContext.getResources().getString(R.string.err_3_required);
				message[1] = mContext.getResources().getString(R.string.err_3004);
                break;	
			case 3005:
				message[0] = mContext.getResources().getString(R.string.err_3_required);
				message[1] = mContext.getResources().getString(R.string.err_3005);
                break;	
			// A trace for 3006: slot 0 gets err_3_required and slot 1 gets err_3006. The heading
			// text is the same as for 3001 or 3050, and only slot 1 tells them apart.
			case 3006:
				message[0] = mContext.getResources().getString(R.string.err_3_required);
				message[1] = mContext.getResources().getString(R.string.err_3006);
                break;	
			case 3007:
				message[0] = mContext.getResources().getString(R.string.err_3_required);
				message[1] = mContext.getResources().getString(R.string.err_3007);
                break;	
			case 3008:
				message[0] = mContext.getResources().getString(R.string.err_3_required);
				message[1] = mContext.getResources().getString(R.string.err_3008);
                break;	
			case 3009:
				message[0] = mContext.getResources().getString(R.string.err_3_required);
				message[1] = mContext.getResources().getString(R.string.err_3009);
                break;	
			case 3010:
				message[0] = mContext.getResources().getString(R.string.err_3_required);
				message[1] = mContext.getResources().getString(R.string.err_3010);
                break;	
			// getResources() is called again for each slot. Both calls go through the same
			// context, so the heading and the detail come from the same configuration.
			case 3011:
				message[0] = mContext.getResources().getString(R.string.err_3_required);
				message[1] = mContext.getResources().getString(R.string.err_3011);
                break;	
			case 3012:
				message[0] = mContext.getResources().getString(R.string.err_3_required);
				message[1] = mContext.getResources().getString(R.string.err_3012);
                break;	
			case 3013:
				message[0] = mContext.getResources().getString(R.string.err_3_required);
				message[1] = mContext.getResources().getString(R.string.err_3013);
                break;	
			case 3014:
				message[0] = mContext.getResources().getString(R.string.err_3_required);
				message[1] = mContext.getResources().getString(R.string.err_3014);
                break;	
			case 3015:
				message[0] = mContext.getResources().getString(R.string.err_3_required);
				message[1] = mContext.getResources().getString(R.string.err_3015);
                break;	
			// 3016 follows the same pattern. The detail id is the code prefixed with err_, and the
			// heading is fixed for the whole 3000 band.
			case 3016:
				message[0] = mContext.getResources().getString(R.string.err_3_required);
				message[1] = mContext.getResources().getString(R.string.err_3016);
                break;	
			case 3017:
				message[0] = mContext.getResources().getString(R.string.err_3_required);
				message[1] = mContext.getResources().getString(R.string.err_3017);
                break;	
			case 3018:
				message[0] = mContext.getResources().getString(R.string.err_3_required);
				message[1] = mContext.getResources().getString(R.string.err_3018);
                break;	
			case 3019:
				message[0] = mContext.getResources().getString(R.string.err_3_required);
				message[1] = mContext.getResources().getString(R.string.err_3019);
                break;	
			case 3020:
				message[0] = mContext.getResources().getString(R.string.err_3_required);
				message[1] = mContext.getResources().getString(R.string.err_3020);
                break;	
			// No resource is read until a case matches. An unmatched code costs only the context
			// fetch and the array allocation before it returns.
			case 3021:
				message[0] = mContext.getResources().getString(R.string.err_3_required);
				message[1] = mContext.getResources().getString(R.string.err_3021);
                break;	
			case 3022:
				message[0] = mContext.getResources().getString(R.string.err_3_required);
				message[1] = mContext.getResources().getString(R.string.err_3022);
                break;	
			case 3023:
				message[0] = mContext.getResources().getString(R.string.err_3_required);
				message[1] = mContext.getResources().getString(R.string.err_3023);
                break;	
			case 3024:
				message[0] = mContext.getResources().getString(R.string.err_3_required);
				message[1] = mContext.getResources().getString(R.string.err_3024);
                break;	
			case 3025:
				message[0] = mContext.getResources().getString(R.string.err_3_required);
				message[1] = mContext.getResources().getString(R.string.err_3025);
                break;	
			// A trace for 3026: err_3_required goes into slot 0 and err_3026 into slot 1, and the
			// array is returned unchanged after the switch.
			case 3026:
				message[0] = mContext.getResources().getString(R.string.err_3_required);
				message[1] = mContext.getResources().getString(R.string.err_3026);
                break;	
			case 3027:
				message[0] = mContext.getResources().getString(R.string.err_3_required);
				message[1] = mContext.getResources().getString(R.string.err_3027);
                break;	
			case 3028:
				message[0] = mContext.getResources().getString(R.string.err_3_required);
				message[1] = mContext.getResources().getString(R.string.err_3028);
                break;	
			case 3029:
				message[0] = mContext.getResources().getString(R.string.err_3_required);
				message[1] = mContext.getResources().getString(R.string.err_3029);
                break;	
			case 3030:
				message[0] = mContext.getResources().getString(R.string.err_3_required);
				message[1] = mContext.getResources().getString(R.string.err_3030);
                break;
			// The changed indentation of the break statements from here on has no effect on how
			// the cases run. Each case still ends the switch after writing both slots.
			case 3031:
				message[0] = mContext.getResources().getString(R.string.err_3_required);
				message[1] = mContext.getResources().getString(R.string.err_3031);
			    break;	
			case 3032:
				message[0] = mContext.getResources().getString(R.string.err_3_required);
				message[1] = mContext.getResources().getString(R.string.err_3032);
			    break;
			case 3033:
				message[0] = mContext.getResources().getString(R.string.err_3_required);
				message[1] = mContext.getResources().getString(R.string.err_3033);
			    break;
			case 3034:
				message[0] = mContext.getResources().getString(R.string.err_3_required);
				message[1] = mContext.getResources().getString(R.string.err_3034);
			    break;
			case 3035:
				message[0] = mContext.getResources().getString(R.string.err_3_required);
				message[1] = mContext.getResources().getString(R.string.err_3035);
			    break;
			// 3036 keeps the err_3_required heading. If this band's heading changes, the single
			// err_3_required resource is the one to edit, not each case.
			case 3036:
				message[0] = mContext.getResources().getString(R.string.err_3_required);
				message[1] = mContext.getResources().getString(R.string.err_3036);
			    break;
			case 3037:
				message[0] = mContext.getResources().getString(R.string.err_3_required);
				message[1] = mContext.getResources().getString(R.string.err_3037);
			    break;
			case 3038:
				message[0] = mContext.getResources().getString(R.string.err_3_required);
				message[1] = mContext.getResources().getString(R.string.err_3038);
			    break;
			case 3039:
				message[0] = mContext.getResources().getString(R.string.err_3_required);
				message[1] = mContext.getResources().getString(R.string.err_3039);
			    break;
			case 3040:
				message[0] = mContext.getResources().getString(R.string.err_3_required);
				message[1] = mContext.getResources().getString(R.string.err_3040);
			    break;
			// Cases within a band can be added or removed independently, because none reads what
			// another case wrote. Each branch fills both slots from scratch in the fresh array.
			case 3041:
				message[0] = mContext.getResources().getString(R.string.err_3_required);
				message[1] = mContext.getResources().getString(R.string.err_3041);
			    break;
			case 3042:
				message[0] = mContext.getResources().getString(R.string.err_3_required);
				message[1] = mContext.getResources().getString(R.string.err_3042);
			    break;
			case 3043:
				message[0] = mContext.getResources().getString(R.string.err_3_required);
				message[1] = mContext.getResources().getString(R.string.err_3043);
			    break;
			case 3044:
				message[0] = mContext.getResources().getString(R.string.err_3_required);
				message[1] = mContext.getResources().getString(R.string.err_3044);
			    break;
			case 3045:
				message[0] = mContext.getResources().getString(R.string.err_3_required);
				message[1] = mContext.getResources().getString(R.string.err_3045);
			    break;
			// A trace for 3046: slot 0 gets err_3_required and slot 1 gets err_3046. Any caller
			// that keys on the heading alone cannot tell 3046 from the other 3000s codes.
			case 3046:
				message[0] = mContext.getResources().getString(R.string.err_3_required);
				message[1] = mContext.getResources().getString(R.string.err_3046);
			    break;
			case 3047:
				message[0] = mContext.getResources().getString(R.string.err_3_required);
				message[1] = mContext.getResources().getString(R.string.err_3047);
			    break;	
			case 3048:
				message[0] = mContext.getResources().getString(R.string.err_3_required);
				message[1] = mContext.getResources().getString(R.string.err_3048);
			    break;	
			case 3049:
				message[0] = mContext.getResources().getString(R.string.err_3_required);
				message[1] = mContext.getResources().getString(R.string.err_3049);
			    break;	
			case 3050:
				message[0] = mContext.getResources().getString(R.string.err_3_required);
				message[1] = mContext.getResources().getString(R.string.err_3050);
			    break;	
			// 3051 continues the run, and its detail resource err_3051 is resolved in the current
			// locale like every other string here.
			case 3051:
				message[0] = mContext.getResources().getString(R.string.err_3_required);
				message[1] = mContext.getResources().getString(R.string.err_3051);
			    break;	
			case 3052:
				message[0] = mContext.getResources().getString(R.string.err_3_required);
				message[1] = mContext.getResources().getString(R.string.err_3052);
			    break;
			case 3053:
				message[0] = mContext.getResources().getString(R.string.err_3_required);
				message[1] = mContext.getResources().getString(R.string.err_3053);
			    break;	
			case 3054:
				message[0] = mContext.getResources().getString(R.string.err_3_required);
				message[1] = mContext.getResources().getString(R.string.err_3054);
			    break;	
			case 3055:
				message[0] = mContext.getResources().getString(R.string.err_3_required);
				message[1] = mContext.getResources().getString(R.string.err_3055);
			    break;	
			// A trace for 3056: the exact-value match lands here, both slots are filled from
			// err_3_required and err_3056, and break skips all later cases.
			case 3056:
				message[0] = mContext.getResources().getString(R.string.err_3_required);
				message[1] = mContext.getResources().getString(R.string.err_3056);
			    break;	
			case 3057:
				message[0] = mContext.getResources().getString(R.string.err_3_required);
				message[1] = mContext.getResources().getString(R.string.err_3057);
			    break;	
			case 3058:
				message[0] = mContext.getResources().getString(R.string.err_3_required);
				message[1] = mContext.getResources().getString(R.string.err_3058);
			    break;
			case 3059:
				message[0] = mContext.getResources().getString(R.string.err_3_required);
				message[1] = mContext.getResources().getString(R.string.err_3059);
			    break;	
			case 3060:
				message[0] = mContext.getResources().getString(R.string.err_3_required);
				message[1] = mContext.getResources().getString(R.string.err_3060);
			    break;	
			// Codes in this band keep returning a full pair. A null slot appears only for codes
			// with no case at all.
			case 3061:
				message[0] = mContext.getResources().getString(R.string.err_3_required);
				message[1] = mContext.getResources().getString(R.string.err_3061);
			    break;	
			case 3062:
				message[0] = mContext.getResources().getString(R.string.err_3_required);
				message[1] = mContext.getResources().getString(R.string.err_3062);
			    break;
			case 3063:
				message[0] = mContext.getResources().getString(R.string.err_3_required);
				message[1] = mContext.getResources().getString(R.string.err_3063);
			    break;	
			case 3064:
				message[0] = mContext.getResources().getString(R.string.err_3_required);
				message[1] = mContext.getResources().getString(R.string.err_3064);
			    break;	
			case 3065:
				message[0] = mContext.getResources().getString(R.string.err_3_required);
				message[1] = mContext.getResources().getString(R.string.err_3065);
			    break;	
			// 3066 shares the heading with every code from 3001 up to 3087 and has its own
			// err_3066 detail.
			case 3066:
				message[0] = mContext.getResources().getString(R.string.err_3_required);
				message[1] = mContext.getResources().getString(R.string.err_3066);
			    break;	
			case 3067:
				message[0] = mContext.getResources().getString(R.string.err_3_required);
				message[1] = mContext.getResources().getString(R.string.err_3067);
			    break;	
			case 3068:
				message[0] = mContext.getResources().getString(R.string.err_3_required);
				message[1] = mContext.getResources().getString(R.string.err_3068);
			    break;
			case 3069:
				message[0] = mContext.getResources().getString(R.string.err_3_required);
				message[1] = mContext.getResources().getString(R.string.err_3069);
			    break;	
			case 3070:
				message[0] = mContext.getResources().getString(R.string.err_3_required);
				message[1] = mContext.getResources().getString(R.string.err_3070);
			    break;	
			// A trace for 3071: slot 0 gets err_3_required, slot 1 gets err_3071, and the array
			// goes back to the caller.
			case 3071:
				message[0] = mContext.getResources().getString(R.string.err_3_required);
				message[1] = mContext.getResources().getString(R.string.err_3071);
			    break;	
			case 3072:
				message[0] = mContext.getResources().getString(R.string.err_3_required);
				message[1] = mContext.getResources().getString(R.string.err_3072);
			    break;
			case 3073:
				message[0] = mContext.getResources().getString(R.string.err_3_required);
				message[1] = mContext.getResources().getString(R.string.err_3073);
			    break;
			case 3074:
				message[0] = mContext.getResources().getString(R.string.err_3_required);
				message[1] = mContext.getResources().getString(R.string.err_3074);
			    break;	
			case 3075:
				message[0] = mContext.getResources().getString(R.string.err_3_required);
				message[1] = mContext.getResources().getString(R.string.err_3075);
			    break;	
			// If a resource referenced here were left with an empty value, the slot would hold an
			// empty string rather than null, so a null test alone would not catch it.
			case 3076:
				message[0] = mContext.getResources().getString(R.string.err_3_required);
				message[1] = mContext.getResources().getString(R.string.err_3076);
			    break;	
			case 3077:
				message[0] = mContext.getResources().getString(R.string.err_3_required);
				message[1] = mContext.getResources().getString(R.string.err_3077);
			    break;	
			case 3078:
				message[0] = mContext.getResources().getString(R.string.err_3_required);
				message[1] = mContext.getResources().getString(R.string.err_3078);
			    break;
			case 3079:
				message[0] = mContext.getResources().getString(R.string.err_3_required);
				message[1] = mContext.getResources().getString(R.string.err_3079);
			    break;	
			case 3080:
				message[0] = mContext.getResources().getString(R.string.err_3_required);
				message[1] = mContext.getResources().getString(R.string.err_3080);
			    break;	
			// 3081 keeps the same two-part pattern: a band heading plus a per-code detail id named
			// after the code.
			case 3081:
				message[0] = mContext.getResources().getString(R.string.err_3_required);
				message[1] = mContext.getResources().getString(R.string.err_3081);
			    break;	
			case 3082:
				message[0] = mContext.getResources().getString(R.string.err_3_required);
				message[1] = mContext.getResources().getString(R.string.err_3082);
			    break;
			case 3083:
				message[0] = mContext.getResources().getString(R.string.err_3_required);
				message[1] = mContext.getResources().getString(R.string.err_3083);
			    break;
			case 3084:
				message[0] = mContext.getResources().getString(R.string.err_3_required);
				message[1] = mContext.getResources().getString(R.string.err_3084);
			    break;
			case 3085:
				message[0] = mContext.getResources().getString(R.string.err_3_required);
				message[1] = mContext.getResources().getString(R.string.err_3085);
			    break;
			case 3086:
				message[0] = mContext.getResources().getString(R.string.err_3_required);
				message[1] = mContext.getResources().getString(R.string.err_3086);
			    break;
			// 3087 is the highest code in the 3000 band. 3088 up to 4000 match no case and return
			// two nulls.
			case 3087:
				message[0] = mContext.getResources().getString(R.string.err_3_required);
				message[1] = mContext.getResources().getString(R.string.err_3087);
			    break;	
			// 4001 opens the band under the err_4_invalid heading. Each code in it reads its own
			// err_<code> detail string.
			case 4001:
				message[0] = mContext.getResources().getString(R.string.err_4_invalid);
				message[1] = mContext.getResources().getString(R.string.err_4001);
			    break;	
			case 4002:
				message[0] = mContext.getResources().getString(R.string.err_4_invalid);
				message[1] = mContext.getResources().getString(R.string.err_4002);
			    break;	
			case 4003:
				message[0] = mContext.getResources().getString(R.string.err_4_invalid);
				message[1] = mContext.getResources().getString(R.string.err_4003);
			    break;	
			case 4004:
				message[0] = mContext.getResources().getString(R.string.err_4_invalid);
				message[1] = mContext.getResources().getString(R.string.err_4004);
			    break;	
			case 4005:
				message[0] = mContext.getResources().getString(R.string.err_4_invalid);
				message[1] = mContext.getResources().getString(R.string.err_4005);
			    break;
			case 4006:
				message[0] = mContext.getResources().getString(R.string.err_4_invalid);
				message[1] = mContext.getResources().getString(R.string.err_4006);
			    break;
			case 4007:
				message[0] = mContext.getResources().getString(R.string.err_4_invalid);
				message[1] = mContext.getResources().getString(R.string.err_4007);
			    break;
			case 4008:
				message[0] = mContext.getResources().getString(R.string.err_4_invalid);
				message[1] = mContext.getResources().getString(R.string.err_4008);
			    break;
			// A trace for 4009: slot 0 gets err_4_invalid and slot 1 gets err_4009. The heading is
			// the same one that 4001 and 4108 show.
			case 4009:
				message[0] = mContext.getResources().getString(R.string.err_4_invalid);
				message[1] = mContext.getResources().getString(R.string.err_4009);
			    break;	
			case 4010:
				message[0] = mContext.getResources().getString(R.string.err_4_invalid);
				message[1] = mContext.getResources().getString(R.string.err_4010);
			    break;	
			case 4011:
				message[0] = mContext.getResources().getString(R.string.err_4_invalid);
				message[1] = mContext.getResources().getString(R.string.err_4011);
			    break;	
			case 4012:
				message[0] = mContext.getResources().getString(R.string.err_4_invalid);
				message[1] = mContext.getResources().getString(R.string.err_4012);
			    break;
			case 4013:
				message[0] = mContext.getResources().getString(R.string.err_4_invalid);
				message[1] = mContext.getResources().getString(R.string.err_4013);
			    break;	
			case 4014:
				message[0] = mContext.getResources().getString(R.string.err_4_invalid);
				message[1] = mContext.getResources().getString(R.string.err_4014);
			    break;	
			case 4015:
				message[0] = mContext.getResources().getString(R.string.err_4_invalid);
				message[1] = mContext.getResources().getString(R.string.err_4015);
			    break;	
			case 4016:
				message[0] = mContext.getResources().getString(R.string.err_4_invalid);
				message[1] = mContext.getResources().getString(R.string.err_4016);
			    break;
			case 4017:
				message[0] = mContext.getResources().getString(R.string.err_4_invalid);
				message[1] = mContext.getResources().getString(R.string.err_4017);
			    break;
			case 4018:
				message[0] = mContext.getResources().getString(R.string.err_4_invalid);
				message[1] = mContext.getResources().getString(R.string.err_4018);
			    break;
			// 4019 follows the same rule. Changing err_4_invalid retitles every code in this band,
			// while err_4019 affects only this one.
			case 4019:
				message[0] = mContext.getResources().getString(R.string.err_4_invalid);
				message[1] = mContext.getResources().getString(R.string.err_4019);
			    break;
			case 4020:
				message[0] = mContext.getResources().getString(R.string.err_4_invalid);
				message[1] = mContext.getResources().getString(R.string.err_4020);
			    break;	
			case 4021:
				message[0] = mContext.getResources().getString(R.string.err_4_invalid);
				message[1] = mContext.getResources().getString(R.string.err_4021);
			    break;	
			case 4022:
				message[0] = mContext.getResources().getString(R.string.err_4_invalid);
				message[1] = mContext.getResources().getString(R.string.err_4022);
			    break;	
			case 4023:
				message[0] = mContext.getResources().getString(R.string.err_4_invalid);
				message[1] = mContext.getResources().getString(R.string.err_4023);
			    break;
			case 4024:
				message[0] = mContext.getResources().getString(R.string.err_4_invalid);
				message[1] = mContext.getResources().getString(R.string.err_4024);
			    break;	
			case 4025:
				message[0] = mContext.getResources().getString(R.string.err_4_invalid);
				message[1] = mContext.getResources().getString(R.string.err_4025);
			    break;	
			case 4026:
				message[0] = mContext.getResources().getString(R.string.err_4_invalid);
				message[1] = mContext.getResources().getString(R.string.err_4026);
			    break;	
			case 4027:
				message[0] = mContext.getResources().getString(R.string.err_4_invalid);
				message[1] = mContext.getResources().getString(R.string.err_4027);
			    break;
			case 4028:
				message[0] = mContext.getResources().getString(R.string.err_4_invalid);
				message[1] = mContext.getResources().getString(R.string.err_4028);
			    break;	
			// A trace for 4029: the switch matches exactly 4029, fills both slots, and breaks.
			// Neighbouring values such as 4028 and 4030 have their own cases.
			case 4029:
				message[0] = mContext.getResources().getString(R.string.err_4_invalid);
				message[1] = mContext.getResources().getString(R.string.err_4029);
			    break;	
			case 4030:
				message[0] = mContext.getResources().getString(R.string.err_4_invalid);
				message[1] = mContext.getResources().getString(R.string.err_4030);
			    break;	
			case 4031:
				message[0] = mContext.getResources().getString(R.string.err_4_invalid);
				message[1] = mContext.getResources().getString(R.string.err_4031);
			    break;
			case 4032:
				message[0] = mContext.getResources().getString(R.string.err_4_invalid);
				message[1] = mContext.getResources().getString(R.string.err_4032);
			    break;
			case 4033:
				message[0] = mContext.getResources().getString(R.string.err_4_invalid);
				message[1] = mContext.getResources().getString(R.string.err_4033);
			    break;
			case 4034:
				message[0] = mContext.getResources().getString(R.string.err_4_invalid);
				message[1] = mContext.getResources().getString(R.string.err_4034);
			    break;
			case 4035:
				message[0] = mContext.getResources().getString(R.string.err_4_invalid);
				message[1] = mContext.getResources().getString(R.string.err_4035);
			    break;	
			case 4036:
				message[0] = mContext.getResources().getString(R.string.err_4_invalid);
				message[1] = mContext.getResources().getString(R.string.err_4036);
			    break;	
			case 4037:
				message[0] = mContext.getResources().getString(R.string.err_4_invalid);
				message[1] = mContext.getResources().getString(R.string.err_4037);
			    break;	
			case 4038:
				message[0] = mContext.getResources().getString(R.string.err_4_invalid);
				message[1] = mContext.getResources().getString(R.string.err_4038);
			    break;
			case 4039:
				message[0] = mContext.getResources().getString(R.string.err_4_invalid);
				message[1] = mContext.getResources().getString(R.string.err_4039);
			    break;	
			case 4040:
				message[0] = mContext.getResources().getString(R.string.err_4_invalid);
				message[1] = mContext.getResources().getString(R.string.err_4040);
			    break;	
			case 4041:
				message[0] = mContext.getResources().getString(R.string.err_4_invalid);
				message[1] = mContext.getResources().getString(R.string.err_4041);
			    break;	
			case 4042:
				message[0] = mContext.getResources().getString(R.string.err_4_invalid);
				message[1] = mContext.getResources().getString(R.string.err_4042);
			    break;
			// A trace for 4044: slot 0 gets err_4_invalid and slot 1 gets err_4044. Codes that
			// have no case, in this band or outside it, return the two-null array.
			case 4044:
				message[0] = mContext.getResources().getString(R.string.err_4_invalid);
				message[1] = mContext.getResources().getString(R.string.err_4044);
			    break;	
			case 4045:
				message[0] = mContext.getResources().getString(R.string.err_4_invalid);
				message[1] = mContext.getResources().getString(R.string.err_4045);
			    break;	
			case 4046:
				message[0] = mContext.getResources().getString(R.string.err_4_invalid);
				message[1] = mContext.getResources().getString(R.string.err_4046);
			    break;	
			case 4047:
				message[0] = mContext.getResources().getString(R.string.err_4_invalid);
				message[1] = mContext.getResources().getString(R.string.err_4047);
			    break;
			case 4048:
				message[0] = mContext.getResources().getString(R.string.err_4_invalid);
				message[1] = mContext.getResources().getString(R.string.err_4048);
			    break;
			case 4049:
				message[0] = mContext.getResources().getString(R.string.err_4_invalid);
				message[1] = mContext.getResources().getString(R.string.err_4049);
			    break;	
			case 4050:
				message[0] = mContext.getResources().getString(R.string.err_4_invalid);
				message[1] = mContext.getResources().getString(R.string.err_4050);
			    break;	
			case 4051:
				message[0] = mContext.getResources().getString(R.string.err_4_invalid);
				message[1] = mContext.getResources().getString(R.string.err_4051);
			    break;	
			case 4052:
				message[0] = mContext.getResources().getString(R.string.err_4_invalid);
				message[1] = mContext.getResources().getString(R.string.err_4052);
			    break;
			case 4053:
				message[0] = mContext.getResources().getString(R.string.err_4_invalid);
				message[1] = mContext.getResources().getString(R.string.err_4053);
			    break;	
			case 4054:
				message[0] = mContext.getResources().getString(R.string.err_4_invalid);
				message[1] = mContext.getResources().getString(R.string.err_4054);
			    break;	
			// 4055 reads its detail from err_4055, and that string is resolved through the same
			// context as the heading in slot 0.
			case 4055:
				message[0] = mContext.getResources().getString(R.string.err_4_invalid);
				message[1] = mContext.getResources().getString(R.string.err_4055);
			    break;	
			case 4056:
				message[0] = mContext.getResources().getString(R.string.err_4_invalid);
				message[1] = mContext.getResources().getString(R.string.err_4056);
			    break;	
			case 4057:
				message[0] = mContext.getResources().getString(R.string.err_4_invalid);
				message[1] = mContext.getResources().getString(R.string.err_4057);
			    break;	
			case 4058:
				message[0] = mContext.getResources().getString(R.string.err_4_invalid);
				message[1] = mContext.getResources().getString(R.string.err_4058);
			    break;
			case 4059:
				message[0] = mContext.getResources().getString(R.string.err_4_invalid);
				message[1] = mContext.getResources().getString(R.string.err_4059);
			    break;	
			case 4060:
				message[0] = mContext.getResources().getString(R.string.err_4_invalid);
				message[1] = mContext.getResources().getString(R.string.err_4060);
			    break;	
			case 4061:
				message[0] = mContext.getResources().getString(R.string.err_4_invalid);
				message[1] = mContext.getResources().getString(R.string.err_4061);
			    break;	
			case 4062:
				message[0] = mContext.getResources().getString(R.string.err_4_invalid);
				message[1] = mContext.getResources().getString(R.string.err_4062);
			    break;
			case 4063:
				message[0] = mContext.getResources().getString(R.string.err_4_invalid);
				message[1] = mContext.getResources().getString(R.string.err_4063);
			    break;	
			case 4064:
				message[0] = mContext.getResources().getString(R.string.err_4_invalid);
				message[1] = mContext.getResources().getString(R.string.err_4064);
			    break;	
			case 4065:
				message[0] = mContext.getResources().getString(R.string.err_4_invalid);
				message[1] = mContext.getResources().getString(R.string.err_4065);
			    break;	
			// A trace for 4066: err_4_invalid goes into slot 0 and err_4066 into slot 1.
			case 4066:
				message[0] = mContext.getResources().getString(R.string.err_4_invalid);
				message[1] = mContext.getResources().getString(R.string.err_4066);
			    break;	
			case 4067:
				message[0] = mContext.getResources().getString(R.string.err_4_invalid);
				message[1] = mContext.getResources().getString(R.string.err_4067);
			    break;	
			case 4068:
				message[0] = mContext.getResources().getString(R.string.err_4_invalid);
				message[1] = mContext.getResources().getString(R.string.err_4068);
			    break;
			case 4069:
				message[0] = mContext.getResources().getString(R.string.err_4_invalid);
				message[1] = mContext.getResources().getString(R.string.err_4069);
			    break;	
			case 4070:
				message[0] = mContext.getResources().getString(R.string.err_4_invalid);
				message[1] = mContext.getResources().getString(R.string.err_4070);
			    break;	
			case 4071:
				message[0] = mContext.getResources().getString(R.string.err_4_invalid);
				message[1] = mContext.getResources().getString(R.string.err_4071);
			    break;	
			case 4072:
				message[0] = mContext.getResources().getString(R.string.err_4_invalid);
				message[1] = mContext.getResources().getString(R.string.err_4072);
			    break;
			case 4073:
				message[0] = mContext.getResources().getString(R.string.err_4_invalid);
				message[1] = mContext.getResources().getString(R.string.err_4073);
			    break;	
			case 4074:
				message[0] = mContext.getResources().getString(R.string.err_4_invalid);
				message[1] = mContext.getResources().getString(R.string.err_4074);
			    break;	
			case 4075:
				message[0] = mContext.getResources().getString(R.string.err_4_invalid);
				message[1] = mContext.getResources().getString(R.string.err_4075);
			    break;	
			case 4076:
				message[0] = mContext.getResources().getString(R.string.err_4_invalid);
				message[1] = mContext.getResources().getString(R.string.err_4076);
			    break;
			// 4077 keeps the pattern. Adding a new code here needs a case with a break and a
			// string resource of the matching name.
			case 4077:
				message[0] = mContext.getResources().getString(R.string.err_4_invalid);
				message[1] = mContext.getResources().getString(R.string.err_4077);
			    break;	
			case 4078:
				message[0] = mContext.getResources().getString(R.string.err_4_invalid);
				message[1] = mContext.getResources().getString(R.string.err_4078);
			    break;	
			case 4079:
				message[0] = mContext.getResources().getString(R.string.err_4_invalid);
				message[1] = mContext.getResources().getString(R.string.err_4079);
			    break;	
			case 4080:
				message[0] = mContext.getResources().getString(R.string.err_4_invalid);
				message[1] = mContext.getResources().getString(R.string.err_4080);
			    break;	
			case 4081:
				message[0] = mContext.getResources().getString(R.string.err_4_invalid);
				message[1] = mContext.getResources().getString(R.string.err_4081);
			    break;	
			case 4082:
				message[0] = mContext.getResources().getString(R.string.err_4_invalid);
				message[1] = mContext.getResources().getString(R.string.err_4082);
			    break;
			case 4083:
				message[0] = mContext.getResources().getString(R.string.err_4_invalid);
				message[1] = mContext.getResources().getString(R.string.err_4083);
			    break;	
			case 4084:
				message[0] = mContext.getResources().getString(R.string.err_4_invalid);
				message[1] = mContext.getResources().getString(R.string.err_4084);
			    break;	
			case 4085:
				message[0] = mContext.getResources().getString(R.string.err_4_invalid);
				message[1] = mContext.getResources().getString(R.string.err_4085);
			    break;	
			case 4086:
				message[0] = mContext.getResources().getString(R.string.err_4_invalid);
				message[1] = mContext.getResources().getString(R.string.err_4086);
			    break;
			case 4087:
				message[0] = mContext.getResources().getString(R.string.err_4_invalid);
				message[1] = mContext.getResources().getString(R.string.err_4087);
			    break;
			// A trace for 4088: the match writes err_4_invalid and err_4088, and break keeps 4089
			// and later cases from overwriting them.
			case 4088:
				message[0] = mContext.getResources().getString(R.string.err_4_invalid);
				message[1] = mContext.getResources().getString(R.string.err_4088);
			    break;
			case 4089:
				message[0] = mContext.getResources().getString(R.string.err_4_invalid);
				message[1] = mContext.getResources().getString(R.string.err_4089);
			    break;
			case 4090:
				message[0] = mContext.getResources().getString(R.string.err_4_invalid);
				message[1] = mContext.getResources().getString(R.string.err_4090);
			    break;	
			case 4091:
				message[0] = mContext.getResources().getString(R.string.err_4_invalid);
				message[1] = mContext.getResources().getString(R.string.err_4091);
			    break;	
			case 4092:
				message[0] = mContext.getResources().getString(R.string.err_4_invalid);
				message[1] = mContext.getResources().getString(R.string.err_4092);
			    break;	
			case 4093:
				message[0] = mContext.getResources().getString(R.string.err_4_invalid);
				message[1] = mContext.getResources().getString(R.string.err_4093);
			    break;
			case 4094:
				message[0] = mContext.getResources().getString(R.string.err_4_invalid);
				message[1] = mContext.getResources().getString(R.string.err_4094);
			    break;	
			case 4095:
				message[0] = mContext.getResources().getString(R.string.err_4_invalid);
				message[1] = mContext.getResources().getString(R.string.err_4095);
			    break;	
			case 4096:
				message[0] = mContext.getResources().getString(R.string.err_4_invalid);
				message[1] = mContext.getResources().getString(R.string.err_4096);
			    break;	
			case 4097:
				message[0] = mContext.getResources().getString(R.string.err_4_invalid);
				message[1] = mContext.getResources().getString(R.string.err_4097);
			    break;
			case 4098:
				message[0] = mContext.getResources().getString(R.string.err_4_invalid);
				message[1] = mContext.getResources().getString(R.string.err_4098);
			    break;
			// 4099 is handled like its neighbours: a shared heading with a code-specific detail.
			case 4099:
				message[0] = mContext.getResources().getString(R.string.err_4_invalid);
				message[1] = mContext.getResources().getString(R.string.err_4099);
			    break;
			case 4100:
				message[0] = mContext.getResources().getString(R.string.err_4_invalid);
				message[1] = mContext.getResources().getString(R.string.err_4100);
			    break;
			case 4101:
				message[0] = mContext.getResources().getString(R.string.err_4_invalid);
				message[1] = mContext.getResources().getString(R.string.err_4101);
			    break;
			case 4102:
				message[0] = mContext.getResources().getString(R.string.err_4_invalid);
				message[1] = mContext.getResources().getString(R.string.err_4102);
			    break;	
			case 4103:
				message[0] = mContext.getResources().getString(R.string.err_4_invalid);
				message[1] = mContext.getResources().getString(R.string.err_4103);
			    break;	
			case 4104:
				message[0] = mContext.getResources().getString(R.string.err_4_invalid);
				message[1] = mContext.getResources().getString(R.string.err_4104);
			    break;	
			case 4105:
				message[0] = mContext.getResources().getString(R.string.err_4_invalid);
				message[1] = mContext.getResources().getString(R.string.err_4105);
			    break;
			case 4106:
				message[0] = mContext.getResources().getString(R.string.err_4_invalid);
				message[1] = mContext.getResources().getString(R.string.err_4106);
			    break;	
			case 4107:
				message[0] = mContext.getResources().getString(R.string.err_4_invalid);
				message[1] = mContext.getResources().getString(R.string.err_4107);
			    break;
			// 4108 is the highest code under the err_4_invalid heading. This case ends with a
			// tab-indented break, which behaves the same as the others.
			case 4108:
				message[0] = mContext.getResources().getString(R.string.err_4_invalid);
				message[1] = mContext.getResources().getString(R.string.err_4108);
				break;
			// 5000 and 5001 use the err_5_disabled heading. They are the last cases, so 5002 and
			// any larger code return two nulls.
			case 5000:
				message[0] = mContext.getResources().getString(R.string.err_5_disabled);
				message[1] = mContext.getResources().getString(R.string.err_5000);
				break;
			// A trace for 5001: slot 0 gets err_5_disabled and slot 1 gets err_5001, and break
			// leaves the switch for the return.
			case 5001:
				message[0] = mContext.getResources().getString(R.string.err_5_disabled);
				message[1] = mContext.getResources().getString(R.string.err_5001);
				break;
		}
		
		// Returns the same array that was allocated at the top. It is either fully filled by one
		// case or left with both slots null, never half-filled, because every case writes both
		// slots before its break.
		return message;
	}
}
