/*
 * Resolves the user role, user name and user group for one servlet request and stores them in
 * AccessControlState. It honours impersonation read from a cookie or remembered in the HTTP
 * session. setState delegates to doSetState and clears the state whenever resolution fails or
 * throws. The role is the first granted provider role, and impersonation may replace the user and
 * group. Group selection falls back through the session attribute, the request parameter and the
 * user's single group, with isGroupAllowed vetting requested groups through the caller's
 * providers.
 */
package com.ixderio;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * The user group is chosen based on the following precedence:
 * <ul>
 * <li>Impersonate info if any.</li>
 * <li>Current session attribute if exists.</li>
 * <li>Current request parameter if exists.</li>
 * <li>User's groups, if only one group exists.</li>
 * </ul>
 */
public class AccessControlHelper {
    /**
     * The same name serves as the cookie name and as the session attribute key under which the
     * parsed ImpersonateInfo is kept.
     */
    protected static final String IMPERSONATE_COOKIE = "Ixderio_Impersonate";
    protected static final String SELECTED_GROUP_ATTRIBUTE = "Ixderio_Selected_Group";
    protected static final String SELECTED_GROUP_PARAMETER = "selectedUserGroup";

    /**
     * Thrown when no group could be chosen because the user belongs to several. It carries the
     * name and the candidate groups so a caller can let the user pick one.
     */
    public static class MultipleUserGroupsException extends Exception {
        private String itsUserName;
        private String[] itsUserGroups;

        public String getUserName() {
            return itsUserName;
        }

        public String[] getUserGroups() {
            return itsUserGroups;
        }

        public MultipleUserGroupsException(String userName, String[] userGroups) {
            super();
            itsUserName = userName;
            itsUserGroups = userGroups;
        }
    }

    public interface IRolesProvider {
        /**
         * Return the list of role name to check.
         * 
         * @param relativeURL
         *            the request URI of the accessed URL.
         * @return array of roles to check.
         */
        public String[] getRoles(String relativeURL);

        public boolean isAdminRole(String roleName);
    }

    public interface IGroupsProvider {
        /**
         * Return the groups for the current userName.
         * 
         * @param userName
         *            user name
         * @return null or array of groups.
         */
        public String[] getUserGroups(String userName);
    }

    protected static class ImpersonateInfo {
        public String userName;
        public String role;
        public String group;
    }

    /**
     * Only the first cookie with the impersonation name is parsed; the result is null when none
     * exists.
     */
    protected static ImpersonateInfo getImpersonateInfo(HttpServletRequest request) {
        Cookie[] cookies = request.getCookies();
        int size = BaseUtil.length(cookies);
        Cookie cookie;
        for (int i = 0; i < size; ++i) {
            cookie = cookies[i];
            if (cookie != null && AccessControlHelper.IMPERSONATE_COOKIE.equals(cookie.getName())) {
                return extractImpersonateInfo(cookie.getValue());
            }
        }
        return null;
    }

    /**
     * Splits user/role/group at the first two slashes. alice gives user alice only, and alice/
     * gives user alice with a null role. alice//g1 gives an empty role and group g1. a/b/c/d gives
     * group c/d, because later slashes stay in the group.
     */
    protected static ImpersonateInfo extractImpersonateInfo(String value) {
        // syntax user/role/group
        if (BaseUtil.isBlank(value))
            return null;

        ImpersonateInfo info = new ImpersonateInfo();
        int pos = value.indexOf('/');
        if (pos == -1) {
            info.userName = value;
            return info;
        }
        int oldPos = pos + 1;

        info.userName = value.substring(0, pos);

        pos = value.indexOf('/', oldPos);
        if (pos == -1) {
            if (oldPos < value.length()) {
                info.role = value.substring(oldPos);
            }
            return info;
        }
        if (oldPos < value.length()) {
            info.role = value.substring(oldPos, pos);
        }
        oldPos = pos + 1;
        if (oldPos < value.length()) {
            info.group = value.substring(oldPos);
        }

        return info;
    }

    /**
     * Check if a HttpServletRequest matches the given role.
     */
    protected static boolean isUserInRole(HttpServletRequest request, String role) {
        return request.isUserInRole(role);
    }

    protected static String getRemoteUser(HttpServletRequest request) {
        return request.getRemoteUser();
    }

    /**
     * @return true if user has a valid role.
     * @exception MultipleUserGroupsException
     */
    public static boolean setState(HttpServletRequest request, IRolesProvider roleProvider, IGroupsProvider groupsProvider) throws MultipleUserGroupsException {
        // clear the state again if it could not be set
        boolean succ = false;
        // The finally block also runs when MultipleUserGroupsException escapes. Role and user
        // already written by doSetState are then wiped rather than left half set.
        try {
            succ = doSetState(request, roleProvider, groupsProvider);
        }
        finally {
            if (!succ)
                AccessControlState.clear();
        }
        return succ;
    }

    private static boolean doSetState(HttpServletRequest request, IRolesProvider roleProvider, IGroupsProvider groupsProvider) throws MultipleUserGroupsException {
        AccessControlState.clear();

        // Get impersonate info
        ImpersonateInfo impInfo = AccessControlHelper.getImpersonateInfo(request);
        // getSession() creates a session if none exists, so impersonation and group choice can be
        // remembered.
        HttpSession session = request.getSession();
        // A cookie takes precedence and is copied into the session, so later requests without the
        // cookie keep the last stored impersonation.
        if (impInfo == null) {
            // try to get from the session
            impInfo = (ImpersonateInfo) session.getAttribute(AccessControlHelper.IMPERSONATE_COOKIE);
        }
        else {
            session.setAttribute(AccessControlHelper.IMPERSONATE_COOKIE, impInfo);
        }

        // Get the roles to check
        String[] roles = roleProvider.getRoles(request.getRequestURI());
        String role = null;

        // The first role in provider order that the container grants wins. If none matches, the
        // method returns false.
        for (int i = 0; i < roles.length; ++i) {
            role = roles[i];
            if (AccessControlHelper.isUserInRole(request, role)) {
                // check if the impersonated role can overwrite the user's role
                String userRole = role;
                if (impInfo != null && !BaseUtil.isBlank(impInfo.role)) {
                    // check each role to see if the new role makes sense
                    String testRole;
                    // The impersonated role is accepted only if it appears at or after the matched
                    // role in the list. With roles admin, user and the user granted admin, an
                    // impersonated user role applies. A user matched on user cannot switch to
                    // admin, which comes earlier.
                    for (int j = i, nj = roles.length; j < nj; ++j) {
                        testRole = roles[j];
                        if (!BaseUtil.isBlank(testRole) && testRole.equals(impInfo.role)) {
                            userRole = impInfo.role;
                            break;
                        }
                    }
                }
                AccessControlState.setUserRoleName(userRole);

                String user;
                // The impersonated name applies only when the really granted role is an admin
                // role. The test uses role, not the possibly replaced userRole.
                if (impInfo != null && !BaseUtil.isBlank(impInfo.userName) && roleProvider.isAdminRole(role))
                    user = impInfo.userName;
                else
                    user = AccessControlHelper.getRemoteUser(request);
                AccessControlState.setUserName(user);

                String userGroup = null;

                // check for group from impersonate info
                if (impInfo != null && !BaseUtil.isBlank(impInfo.group)
                        && isGroupAllowed(user, impInfo.group, role, roleProvider, groupsProvider)) {
                    userGroup = impInfo.group;
                }

                if (userGroup == null) {
                    // user's group from the session
                    String tempSelectedGroup = (String) session.getAttribute(AccessControlHelper.SELECTED_GROUP_ATTRIBUTE);
                    // A group already in the session wins over the request parameter. The
                    // parameter is read only when no group is stored and is saved once allowed, so
                    // a later parameter does not change the choice.
                    if (tempSelectedGroup == null) // not in session
                    {
                        // check if group is in current request parameter
                        tempSelectedGroup = request.getParameter(SELECTED_GROUP_PARAMETER);
                        if (tempSelectedGroup != null
                                && !isGroupAllowed(user, tempSelectedGroup, role, roleProvider, groupsProvider)) {
                            tempSelectedGroup = null;
                        }
                        if (tempSelectedGroup != null) {
                            session.setAttribute(AccessControlHelper.SELECTED_GROUP_ATTRIBUTE, tempSelectedGroup);
                        }
                    }
                    if (tempSelectedGroup != null)
                        userGroup = tempSelectedGroup;
                    else if (groupsProvider != null) {
                        String[] userGroups = groupsProvider.getUserGroups(user);
                        // A single group is chosen and remembered, and several raise the
                        // exception. A null or empty list leaves the group null while the method
                        // still reports success.
                        if (userGroups != null && userGroups.length != 0) {
                            if (userGroups.length == 1) {
                                userGroup = userGroups[0];
                                session.setAttribute(AccessControlHelper.SELECTED_GROUP_ATTRIBUTE, userGroup);
                            }
                            else {
                                throw new MultipleUserGroupsException(user, userGroups);
                            }
                        }
                    }
                }
                AccessControlState.setUserGroup(userGroup);
                return true;
            }
        }
        return false;
    }

    /**
     * Admin roles and a missing groups provider allow any group. Otherwise the group must equal
     * one of the user's groups exactly.
     */
    private static boolean isGroupAllowed(String user, String group, String role, IRolesProvider roleProvider, IGroupsProvider groupsProvider) {
        if (roleProvider.isAdminRole(role) || groupsProvider == null)
            return true;
        String[] userGroups = groupsProvider.getUserGroups(user);
        int size = BaseUtil.length(userGroups);
        for (int i = 0; i < size; ++i) {
            if (group.equals(userGroups[i]))
                return true;
        }
        return false;
    }
}
