/*
 * Named group of member strings; members starts as an empty ArraySet.
 */
package app.permission.data;

import android.util.ArraySet;

import java.util.Set;

public class PermissionSet {
	public String name;
	public Set<String> members = new ArraySet<>();
	
	public PermissionSet(String name){
		this.name = name;
	}
}
