package net.minecraft.commands;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.permissions.PermissionSet;

/** Stand-in for Minecraft's CommandSourceStack: who runs a command, what they may do, where replies go. */
public class CommandSourceStack {

    private final String textName;
    private final PermissionSet permissions;
    private final Consumer<Component> output;

    public CommandSourceStack(String textName, PermissionSet permissions, Consumer<Component> output) {
        this.textName = textName;
        this.permissions = permissions;
        this.output = output;
    }

    public PermissionSet permissions() {
        return permissions;
    }

    public String getTextName() {
        return textName;
    }

    /** Delivers the message to this source ({@code broadcast} to other operators is not modelled). */
    public void sendSuccess(Supplier<Component> message, boolean broadcast) {
        output.accept(message.get());
    }

    /** Delivers the failure message to this source. */
    public void sendFailure(Component message) {
        output.accept(message);
    }
}
