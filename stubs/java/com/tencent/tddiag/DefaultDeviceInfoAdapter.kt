/*
 * Stand-in for the diagnosis service's default device-info adapter (not part of this project).
 */
package com.tencent.tddiag

import com.tencent.tddiag.protocol.DeviceInfoAdapter

class DefaultDeviceInfoAdapter : DeviceInfoAdapter
