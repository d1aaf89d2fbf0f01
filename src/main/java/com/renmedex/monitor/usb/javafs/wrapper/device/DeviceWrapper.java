/*
 * Adapts a libaums block driver and partition entry into a JNode Device, registering one
 * FSBlockDeviceWrapper under both FSBlockDeviceAPI and BlockDeviceAPI, so lookups of either API
 * return the same object.
 */
package com.renmedex.monitor.usb.javafs.wrapper.device;

import com.github.mjdev.libaums.driver.BlockDeviceDriver;
import com.github.mjdev.libaums.partition.PartitionTableEntry;

import org.jnode.driver.Device;
import org.jnode.driver.block.BlockDeviceAPI;
import org.jnode.driver.block.FSBlockDeviceAPI;

public class DeviceWrapper extends Device {
	public DeviceWrapper(BlockDeviceDriver blockDeviceDriver, PartitionTableEntry entry) {
		super("");
		FSBlockDeviceWrapper wrapper = new FSBlockDeviceWrapper(blockDeviceDriver, entry);
		registerAPI(FSBlockDeviceAPI.class, wrapper);
		registerAPI(BlockDeviceAPI.class, wrapper);
	}
}
