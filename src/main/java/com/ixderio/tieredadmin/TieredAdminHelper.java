package com.ixderio.tieredadmin;

import com.ixderio.APIException;
import com.ixderio.APIIOException;
import com.ixderio.AccessControlState;
import com.ixderio.BaseUtil;
import com.ixderio.InternalErrorException;
import com.ixderio.Log;
import com.ixderio.ProductInfo;
import com.ixderio.VectorOfString;
import com.ixderio.catalog.ApplicationMessages;
import com.ixderio.config.BDAccessControl;
import com.ixderio.config.BDRoleTable;
import com.ixderio.config.BaseData;
import com.ixderio.config.IConfigMgr;
import com.ixderio.io.IOUtil;
import com.ixderio.tieredadmin.db.TieredAdminClassSet;
import com.ixderio.tieredadmin.db.TieredAdminRights;
import com.ixderio.tieredadmin.db.TieredAdminRole;
import com.ixderio.util.DomUtil;
import com.ixderio.util.Shared;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

/**
 * Collection of static helper methods for tiered administration.
 */
public class TieredAdminHelper {

/**
 * Get the key ID corresponding to the given role name.
 */
public static String getRoleKey(String roleName) {
	// "Auditor" gives "RoleKeyID.Auditor", so a predefined role's key depends only on its name.
	return "RoleKeyID." + roleName;
}

/**
 * Set a predefined role, keyed by its name.
 */
public static void setPredefinedRole(TieredAdminRole role) throws APIException {
	role.setKeyID(getRoleKey(role.getKeyName()));
	role.setIsPredefined(Boolean.TRUE);
	Shared.designConfigMgr().put(role);
}

/**
 * Create and put a predefined class set.
 */
public static void createSet(String keyID, String name, String group, int order, String description, VectorOfString classes) throws APIException {
	TieredAdminClassSet classSet = new TieredAdminClassSet();
	classSet._setExplicitNull(true);
	classSet.setKeyID(keyID);
	classSet.setKeyName(name);
	classSet.setGroup(group);
	classSet.setOrder(new Integer(order));
	classSet.setDescription(description);
	classSet.setClasses(classes);

	Shared.designConfigMgr().put(classSet);
}

/**
 * Create predefined rights for a role on a class set.
 */
public static void createRights(TieredAdminRole role, String classSetID, Integer classBits, Integer instanceBits) throws APIException {
	IConfigMgr configMgr = Shared.designConfigMgr();
	TieredAdminRights rights = new TieredAdminRights();
	// One rights object per role and class set. Role key "RoleKeyID.Admin" with class set "cs1"
	// gives "RoleKeyID.Admin-cs1", so a second call for the same pair reuses that key.
	rights.setKeyID(role.getKeyID() + "-" + classSetID);
	rights.setRole(role);
	rights.setClassBits(classBits);
	rights.setInstanceBits(instanceBits);
	rights.setClassSet((TieredAdminClassSet) configMgr.get(classSetID));

	configMgr.put(rights);
}

/**
 * Delete a role if it exists.
 */
public static void deleteRole(String roleKey) throws APIException {
	VectorOfString keys = new VectorOfString();
	keys.add(roleKey);
	// Delete the rights belonging to the role as well
	keys.addAll(getRoleRightKeyIDs(roleKey));
	// The role and its rights are deleted in one deleteMany call.
	Shared.designConfigMgr().deleteMany(keys);
}

/**
 * Delete all of the rights for a given role.
 */
public static void deleteRoleRights(String roleKey) throws APIException {
	Shared.designConfigMgr().deleteMany(getRoleRightKeyIDs(roleKey));
}

/**
 * Return the Key IDs of the TieredAdminRights owned by the specified TieredAdminRole
 */
private static VectorOfString getRoleRightKeyIDs(String roleKey) throws APIException {
	VectorOfString keys = new VectorOfString();
	TieredAdminRights rightsTemplate = new TieredAdminRights();
	// Only the role's key is set on the template, so find matches every rights object of that role
	// whatever its class set.
	rightsTemplate.setRole(new TieredAdminRole());
	rightsTemplate.getRole().setKeyID(roleKey);
	BaseData.VectorOf vobj = Shared.designConfigMgr().find(rightsTemplate);
	int sz = BaseUtil.size(vobj);
	for (int i = 0; i < sz; i++) {
		keys.add(vobj.typedGet(i).getKeyID());
	}
	return keys;
}

/**
 * Copies the role and rights and returns the new role
 */
public static TieredAdminRole copyRole(String keyID) throws APIException {
	IConfigMgr mgr = Shared.designConfigMgr();

	TieredAdminRole oldRole = (TieredAdminRole) mgr.get(keyID);

	// Create copy of role
	BaseData.VectorOf newObjs = new BaseData.VectorOf();
	TieredAdminRole newRole = new TieredAdminRole();
	newRole.setKeyName("Copy of " + oldRole.getKeyName());
	newRole.setDescription(oldRole.getDescription());
	newRole.setPriority(oldRole.getPriority());
	// The new role needs its own key before the copied rights refer to it; all objects are then
	// written together by putMany.
	newRole.generateKey();
	newObjs.add(newRole);

	// Create copies of rights for the old role
	TieredAdminRights rightTemplate = new TieredAdminRights();
	rightTemplate.setRole(new TieredAdminRole());
	rightTemplate.getRole().setKeyID(keyID);
	BaseData.VectorOf vobj = mgr.find(rightTemplate);

	int sz = BaseUtil.size(vobj);
	for (int i = 0; i < sz; i++) {
		TieredAdminRights oldRights = (TieredAdminRights) vobj.get(i);
		TieredAdminRights newRights = new TieredAdminRights();
		newRights.setClassSet(oldRights.getClassSet());
		newRights.setRole(newRole);
		newRights.setClassBits(oldRights.getClassBits());
		newRights.setInstanceBits(oldRights.getInstanceBits());
		newObjs.add(newRights);
	}

	mgr.putMany(newObjs);
	return newRole;
}

/**
 * Reassign (put) all instances from one owner to another.
 * Requires an admin role of the caller, but does not check if the
 * caller role has permission to write all instances being reassigned.
 */
public static void reassignUserObjects(String fromUser, String toUser) throws APIException {
	// Only administrative roles may reassign; the writes are then done as Superuser.
	if (!TieredAdminHelper.currentRoleIsAdmin()) {
		throw new APIException("Access Denied: " + AccessControlState.getUserRoleName() + " is not an administrative role");
	}

	// Writes run as Superuser so objects the caller's own role could not write are still
	// reassigned. The finally block restores the caller's role if find or putMany throws.
	AccessControlState.startImpersonateSuperuser();
	try {
		IConfigMgr mgr = Shared.designConfigMgr();
		// Get all instances owned by fromUser, regardless of class
		BaseData template = new BaseData();
		template.setBaseOwner(fromUser);
		BaseData.VectorOf vobj = mgr.find(template);
		int sz = BaseUtil.size(vobj);
		for (int i = 0; i < sz; i++) {
			// The found objects are changed in place and written back in a single putMany.
			vobj.typedGet(i).setBaseOwner(toUser);
		}
		mgr.putMany(vobj);
	} finally {
		AccessControlState.endImpersonate();
	}
}

/**
 * Is current role an admin role?
 */
public static boolean currentRoleIsAdmin() throws APIException {
	return isAdminRole(AccessControlState.getUserRoleName());
}

/**
 * Is the named role an admin role?
 */
public static boolean isAdminRole(String roleName) throws APIException {
	if (ProductInfo.isIxderioAgent()) {
		// On the agent only the 'Admin' role is treated as administrative.
		return "Admin".equals(roleName);
	}
	TieredAdminRole ctl = new TieredAdminRole();
	ctl.setKeyName(roleName);
	BaseData.VectorOf vobj = Shared.designConfigMgr().find(ctl);
	// An unknown role is never administrative; only the first match is consulted.
	if (BaseUtil.size(vobj) == 0) return false;
	TieredAdminRole role = (TieredAdminRole) vobj.get(0);
	return BaseData.booleanValue(role.getIsAdminRole());
}

/**
 * Is the named role a Superuser or admin role? A null role counts as Superuser.
 */
public static boolean isSuperUserOrAdminRole(String roleName) {
	if ((roleName == null) || "Superuser".equals(roleName)) return true;
	try {
		// A lookup failure is logged and treated as not administrative.
		return isAdminRole(roleName);
	} catch (APIException ex) {
		Log.log(ApplicationMessages.EXCEPTION, ex);
		return false;
	}
}

/**
 * Is the named role a tiered admin role? Note we have to check the Superuser case too since it is not
 * explicitly defined as a tiered admin role.
 */
public static boolean isTieredAdminRole(String roleName) throws APIException {

	// Superuser is checked before the agent shortcut, so on the agent both Superuser and Admin
	// qualify.
	if ("Superuser".equals(roleName)) return true;
	
	if (ProductInfo.isIxderioAgent()) {
		// On the agent only the 'Admin' role is treated as a tiered admin role.
		return "Admin".equals(roleName);
	}
	
	TieredAdminRole ctl = new TieredAdminRole();
	ctl.setKeyName(roleName);
	BaseData.VectorOf vobj = Shared.designConfigMgr().find(ctl);
	// Any existing role with this name counts, whether or not it is flagged as administrative.
	return BaseUtil.size(vobj) > 0;
}

/**
 * Returns if the current role is allowed to read other's objects for the
 * given class. This currently checks the read property of the CLASS
 * in the static AccessTable.
 */
public static boolean canReadOtherUsersObjects(Class<?> clazz)
throws APIException {
	// Only the lowest bit of the access mask is tested. A mask of 3 allows reading, a mask of 2
	// does not.
	return (BDAccessControl.getAccessTable().readAccess(clazz,
		AccessControlState.getUserRoleName()) & BDRoleTable.kAccessForAll) ==
		BDRoleTable.kAccessForAll;
}

/**
 * Rewrites <code>WEB-INF/web.xml</code> of the given WAR. The role
 * <code>Superuser</code> and all tiered administrative roles are added to
 * the <code>auth-constraint</code> of each <code>security-constraint</code>,
 * replacing the existing role names except the special ones.
 * All <code>security-role</code> elements in the
 * descriptor are removed, and all of the current roles defined in the
 * database are added. This allows the container to do role
 * validation and reject any user that does not belong to a role.
 * All other entries are copied unchanged.
 */
public static void updateWarSecurityRoles(
	java.io.InputStream istr,
	java.io.OutputStream ostr)
	throws APIException {

	java.util.jar.JarOutputStream ostrJar = null;
	try {
		java.util.jar.JarInputStream istrJar =
			new java.util.jar.JarInputStream(istr, false);

		// JarInputStream consumes the manifest and never returns it as an entry, so it must be
		// passed to the output stream or it would be lost.
		if (istrJar.getManifest() == null) {
			ostrJar = new java.util.jar.JarOutputStream(ostr);
		} else {
			ostrJar =
				new java.util.jar.JarOutputStream(ostr, istrJar.getManifest());
		}

		java.util.jar.JarEntry entryInput;
		entryInput = istrJar.getNextJarEntry();
		byte buf[] = new byte[4096];

		while (entryInput != null) {
			if ("WEB-INF/web.xml".equals(entryInput.getName())) {

				final List<String> roles = new ArrayList<String>();

				// Add all roles defined in tiered admin
				{
					List<TieredAdminRole> allRoles = new ArrayList<TieredAdminRole>();
					Shared.designConfigMgr().find(new TieredAdminRole(), allRoles);
					// Sorting by priority keeps the role order stable between rewrites; Superuser
					// is always placed ahead of all sorted roles.
					Collections.sort(allRoles, new RoleComparatorOnPriority());

					// ensure that Superuser is first on the list
					roles.add("Superuser");

					// Add the rest
					for (TieredAdminRole r : allRoles) {
						roles.add(r.getKeyName());
					}
				}

				final int len = (int) entryInput.getSize();
				byte[] xmlBuf = IOUtil.readContent(istrJar, len);

				// Parse the descriptor
				javax.xml.parsers.DocumentBuilderFactory dbf =
					BaseUtil.createDocumentBuilderFactory();
				dbf.setNamespaceAware(true);
				dbf.setValidating(false);
				// DTD loading is turned off so parsing does not fetch the web-app DTD a descriptor
				// may reference.
				dbf.setAttribute(
					"http://apache.org/xml/features/nonvalidating/load-dtd-grammar",
					Boolean.FALSE);
				dbf.setAttribute(
					"http://apache.org/xml/features/nonvalidating/load-external-dtd",
					Boolean.FALSE);

				org.xml.sax.InputSource is =
					new org.xml.sax.InputSource(
						new java.io.ByteArrayInputStream(xmlBuf));

				javax.xml.parsers.DocumentBuilder db =
					dbf.newDocumentBuilder();
				org.w3c.dom.Document dom = db.parse(is);
				org.w3c.dom.Element ele = dom.getDocumentElement();

				// For all security-constraints, add all of the currently defined roles to each security-constraint
				org.w3c.dom.NodeList nl =
					ele.getElementsByTagName("security-constraint");
				for (int i = 0; i < nl.getLength(); i++) {
					Element eleSecCons = (Element) nl.item(i);
					Element auth =
						(org.w3c.dom.Element) eleSecCons
							.getElementsByTagName("auth-constraint")
							.item(0);
					if (auth == null) {
						continue;
					}
					// Drops every role-name except the four special names, so the list appended
					// below starts after any kept special names.
					removeRoles(auth);

					// And add the currently defined roles
					for (int j = 0; j < roles.size(); j++) {
						Element newRole = dom.createElement("role-name");
						auth.appendChild(newRole);
						Text val = dom.createTextNode(roles.get(j));
						newRole.appendChild(val);
					}
				}

				// Get all of the existing security-roles
				org.w3c.dom.NodeList node =
					ele.getElementsByTagName("security-role");
				// getElementsByTagName returns a live NodeList, so the old security-role nodes are
				// copied first. Otherwise the inserts and removals below would shift the indices,
				// and the new elements would be removed too.
				List<Node> old = new ArrayList<Node>(node.getLength());
				for (int i = 0; i < node.getLength(); i++) {
					old.add(node.item(i));
				}

				// And create a new batch, inserted before the first existing security-role
				Node item = node.item(0);

				// And note any special roles that we always add in
				if (ProductInfo.isIxderioServer()) {
					// These names are added only after every auth-constraint has been rebuilt.
					// They become security-role entries but are not appended to auth-constraints;
					// removeRoles keeps them there if they were already present.
					roles.add("ManagementUser");
					roles.add("PortalUser");
					roles.add("RestrictedPortalUser");
					roles.add("LookingGlassAgent");
				}

				int len2 = BaseUtil.size(roles);
				for (int i = 0; i < len2; i++) {
					Element newRole = dom.createElement("security-role");
					// When the descriptor has no security-role, item is null and insertBefore
					// appends the new elements at the end of the root.
					ele.insertBefore(newRole, item);
					Element role = dom.createElement("role-name");
					newRole.appendChild(role);
					Text roleName = dom.createTextNode(roles.get(i));
					role.appendChild(roleName);
				}

				// remove the old security-roles
				for (int i = 0; i < old.size(); i++) {
					ele.removeChild(old.get(i));
				}

				// Create the new descriptor
				StringWriter sw = new StringWriter();
				org.apache.xml.serialize.XMLSerializer serial =
					new org.apache.xml.serialize.XMLSerializer(
						sw,
						new org.apache.xml.serialize.OutputFormat(
							(String) null,
							"UTF-8",
							true));

				serial.serialize(dom);

				// Encoded as UTF-8 to match the encoding given to OutputFormat.
				byte[] newXmlBuf = sw.toString().getBytes("UTF-8");

				// write descriptor to output JAR
				java.util.zip.ZipEntry newEntry =
					new java.util.zip.ZipEntry(entryInput.getName());
				// A fresh DEFLATED entry is used because the rewritten descriptor differs in size
				// from the original entry. A deflated entry needs no size or CRC up front.
				newEntry.setMethod(java.util.zip.ZipOutputStream.DEFLATED);
				ostrJar.putNextEntry(newEntry);
				ostrJar.write(newXmlBuf, 0, newXmlBuf.length);

			} else {
				// Reusing the input entry carries over its name and metadata unchanged.
				ostrJar.putNextEntry(entryInput);

				int total = 0;
				int bytesRead = istrJar.read(buf);
				while (bytesRead >= 0) {
					ostrJar.write(buf, 0, bytesRead);
					total += bytesRead;
					bytesRead = istrJar.read(buf);
				}
				if (total != entryInput.getSize()) {
					throw new InternalErrorException(
						"Expected to read "
							+ entryInput.getSize()
							+ " bytes for "
							+ entryInput.getName()
							+ " but only got "
							+ total);
				}
			}

			// Close the entry and get the next one
			ostrJar.closeEntry();
			entryInput = istrJar.getNextJarEntry();
		}

		// close up and go home
		ostrJar.finish();
		ostrJar.flush();
		ostrJar.close();
	} catch (javax.xml.parsers.ParserConfigurationException ex) {
		throw new APIException(ex, ApplicationMessages.PARSER_CONGIGURATION_EX);
	} catch (org.xml.sax.SAXException ex) {
		throw new APIException(ex, ApplicationMessages.SAX_EX);
	} catch (java.io.IOException ex) {
		throw new APIIOException(ex);
	} finally {
		if (ostrJar != null) {
			// Close errors are ignored here so they do not replace an exception already being
			// thrown.
			try { ostrJar.close(); } catch (Exception e) {}
		}
	}

}

//-- +Internal

// Strips out all 'role-names' except for ManagementUser, PortalUser, RestrictedPortalUser and LookingGlassAgent
private static void removeRoles(Element parent) {

	Element child = DomUtil.getFirstChildElement(parent);
	while (child != null) {
		Element oldChild = child;
		// Advance before removing oldChild, because once it is detached it has no next sibling and
		// the walk would stop early.
		child = DomUtil.getNextElement(child);
		if ("role-name".equals(oldChild.getLocalName())) {
			String roleName = DomUtil.getContentValue(oldChild);
			if((!("ManagementUser".equals(roleName))) 
					&& (!("PortalUser".equals(roleName)))
					&& (!("RestrictedPortalUser".equals(roleName)))
					&& (!("LookingGlassAgent".equals(roleName)))) {
				parent.removeChild(oldChild);
			}
		}
	}
}

}
