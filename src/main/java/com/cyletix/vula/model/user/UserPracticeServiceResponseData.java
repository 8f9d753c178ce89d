/*
 * Payload pairing one practice with a list of services, both typed as Practice and filled by field
 * name.
 */
package com.cyletix.vula.model.user;

import com.cyletix.vula.model.practice.Practice;

import java.util.List;

public class UserPracticeServiceResponseData {

	Practice practice;
	List<Practice> services;
	
	public Practice getPractice() {
		return practice;
	}

	public List<Practice> getServices() {
		return services;
	}
}
