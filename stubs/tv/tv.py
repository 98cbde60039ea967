#!/usr/bin/env python3
"""A stand-in TV for MPI (a plain device on this machine, not a real TV).

It opens a pseudo-terminal in raw mode and links its box side at LINK, the serial line that
R.string.mpi_device_path names, so the box opens it as it would open its serial device. It speaks
the 4-byte frames that GenericMpiVendor documents: while polling is on it polls the box every
second, it keeps its power, mute and volume as the box's frames change them, and prints one line
per frame it gets: "power 1", "mute 1", "volume 11", "alive" (the box's answer to a poll).
Lines on stdin "poll on" / "poll off" start and stop its polling; it ends when stdin closes.
Usage: tv.py LINK [--no-poll]
"""
import os
import select
import sys
import time
import tty

START, POWER, MUTE, VOLUME_UP, VOLUME_DOWN, POLL, ALIVE = 0xA5, 0x01, 0x02, 0x03, 0x04, 0x10, 0x11


def frame(command, argument):
    return bytes([START, command, argument, (command + argument) & 0xFF])


def say(line):
    sys.stdout.write(line + "\n")
    sys.stdout.flush()


def main():
    link = sys.argv[1]
    polling = "--no-poll" not in sys.argv[2:]
    master, slave = os.openpty()
    tty.setraw(slave)
    if os.path.lexists(link):
        os.unlink(link)
    os.symlink(os.ttyname(slave), link)
    power, mute, volume = 0, 0, 10
    pending, commands = b"", b""
    stdin = sys.stdin.fileno()
    next_poll = time.monotonic()
    say("ready " + os.ttyname(slave))
    try:
        while True:
            now = time.monotonic()
            if polling and now >= next_poll:
                os.write(master, frame(POLL, power))
                next_poll = now + 1
            ready, _, _ = select.select([master, stdin], [], [], max(0.0, next_poll - now) if polling else None)
            if stdin in ready:
                data = os.read(stdin, 256)
                if not data:
                    return
                commands += data
                while b"\n" in commands:
                    line, commands = commands.split(b"\n", 1)
                    if line.strip() in (b"poll on", b"poll off"):
                        polling = line.strip() == b"poll on"
                        next_poll = time.monotonic()
            if master in ready:
                pending += os.read(master, 256)
                while len(pending) >= 4:
                    command, argument = pending[1], pending[2]
                    if pending[0] != START or pending[3] != (command + argument) & 0xFF:
                        pending = pending[1:]
                        continue
                    pending = pending[4:]
                    if command == POWER:
                        power = argument
                        say("power %d" % power)
                    elif command == MUTE:
                        mute = 1 - mute
                        say("mute %d" % mute)
                    elif command in (VOLUME_UP, VOLUME_DOWN):
                        volume = max(0, min(100, volume + (1 if command == VOLUME_UP else -1)))
                        say("volume %d" % volume)
                    elif command == ALIVE:
                        say("alive")
    finally:
        if os.path.islink(link) and os.readlink(link) == os.ttyname(slave):
            os.unlink(link)


if __name__ == "__main__":
    main()
