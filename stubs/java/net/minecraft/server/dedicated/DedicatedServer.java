// Stand-in for Minecraft DedicatedServer: only the members this mod calls.
package net.minecraft.server.dedicated;

import java.io.IOException;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.BooleanSupplier;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.commands.StopCommand;
import net.minecraft.world.level.storage.LevelStorageSource;

public class DedicatedServer extends MinecraftServer {
    private final Queue<ConsoleInput> consoleInput = new ConcurrentLinkedQueue<>();

    public DedicatedServer(Thread serverThread, LevelStorageSource.LevelStorageAccess storageSource) throws IOException {
        super(serverThread, storageSource);
    }

    @Override
    public void initServer() {
        super.initServer();
        StopCommand.register(getCommands().getDispatcher());
    }

    @Override
    public boolean isDedicatedServer() {
        return true;
    }

    public void handleConsoleInput(String message, CommandSourceStack source) {
        consoleInput.add(new ConsoleInput(message, source));
    }

    public void handleConsoleInputs() {
        // This stub handles one queued input per tick, while the game's server runs every queued
        // console command each tick.
        ConsoleInput input = consoleInput.poll();
        if (input == null) return;
        if (input.message == null) halt(false);
        else getCommands().performPrefixedCommand(input.source, input.message);
    }

    @Override
    protected void tickChildren(BooleanSupplier hasTime) {
        super.tickChildren(hasTime);
        handleConsoleInputs();
    }

    @Override
    public void sendSystemMessage(Component message) {
        System.out.println(message.getString());
    }

    @Override
    public boolean shouldInformAdmins() {
        return true;
    }

    private record ConsoleInput(String message, CommandSourceStack source) {
    }
}
