package com.mirabex.media.utils.packets;

/**
 * Audio bytes; the read count says how many.
 */
public class DataPacketType extends PacketType
{
}
