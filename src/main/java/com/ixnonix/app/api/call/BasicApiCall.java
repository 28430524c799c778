package com.ixnonix.app.api.call;

import java.util.ArrayList;
import java.util.List;

/**
 * The parameters of one API call, in the order they are added.
 */
public class BasicApiCall {
	private List<Param> params = new ArrayList<Param>();

	public void addParam(Param param) {
		params.add(param);
	}

	public List<Param> getParams() {
		return params;
	}
}
