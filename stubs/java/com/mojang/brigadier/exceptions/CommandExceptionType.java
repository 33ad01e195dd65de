// Stand-in for Brigadier CommandExceptionType: only the members this mod calls.
package com.mojang.brigadier.exceptions;

public interface CommandExceptionType {
}
