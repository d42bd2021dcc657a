/*
 * Empty subclass of the backup SDK's BRPluginService, so all its behavior is the base class's.
 */
package com.valberen.securitypermission.common.backup;

import com.oplus.backup.sdk.component.BRPluginService;

public class PermissionBRPluginService extends BRPluginService {
}
