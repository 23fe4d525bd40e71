package com.mirabex.media.utils.packets;

/**
 * The stream has ended; no bytes.
 */
public class EndOfStreamPacketType extends PacketType
{
}
