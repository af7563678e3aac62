/*
 * Shared base making each model a Serializable binding-layer Resource.
 */
package com.evsarix.model.resources;

import com.evsarix.http.binding.Resource;

import java.io.Serializable;

public class BaseProperty extends Resource implements Serializable{

	private static final long serialVersionUID = -1229248405410191527L;
	
}
