package com.huawei.dmsdpsdk;

/**
 * File transport callback handed to the device service by the library's caller.
 */
interface ISecureFileListener {
}
