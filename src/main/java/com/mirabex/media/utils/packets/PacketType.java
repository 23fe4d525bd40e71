/*
 * Gives each packet kind a Class constant that readers test result.first.getClass() against; the
 * exact Class comparison means a subclass of a kind would not match it.
 */
package com.mirabex.media.utils.packets;

/**
 * Kind of a packet handed out by a BasePacketInputStream. Readers compare
 * packet.getClass() with the Class fields below.
 */
public abstract class PacketType
{
	public static final Class<? extends PacketType> Data = DataPacketType.class;
	public static final Class<? extends PacketType> EndOfStream = EndOfStreamPacketType.class;
	public static final Class<? extends PacketType> Fatal = FatalPacketType.class;
	public static final Class<? extends PacketType> Reconnected = ReconnectedPacketType.class;
}
