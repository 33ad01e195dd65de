// Stand-in for Minecraft EntitySelectorParser: only the members this mod calls.
package net.minecraft.commands.arguments.selector;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.UUID;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;

/** Reads a player name, a UUID or a selector; selector options in brackets are not stood in. */
public class EntitySelectorParser {
    public static final SimpleCommandExceptionType ERROR_INVALID_NAME_OR_UUID =
            new SimpleCommandExceptionType(Component.translatable("argument.entity.invalid"));
    public static final DynamicCommandExceptionType ERROR_UNKNOWN_SELECTOR_TYPE =
            new DynamicCommandExceptionType(type -> Component.translatable("argument.entity.selector.unknown", type));
    public static final SimpleCommandExceptionType ERROR_MISSING_SELECTOR_TYPE =
            new SimpleCommandExceptionType(Component.translatable("argument.entity.selector.missing"));
    public static final DynamicCommandExceptionType ERROR_UNKNOWN_OPTION =
            new DynamicCommandExceptionType(option -> Component.translatable("argument.entity.options.unknown", option));
    private final StringReader reader;
    private final boolean allowSelectors;

    public EntitySelectorParser(StringReader reader, boolean allowSelectors) {
        this.reader = reader;
        this.allowSelectors = allowSelectors;
    }

    public EntitySelector parse() throws CommandSyntaxException {
        int start = reader.getCursor();
        if (reader.canRead() && reader.peek() == '@') {
            if (!allowSelectors) throw EntityArgument.ERROR_SELECTORS_NOT_ALLOWED.createWithContext(reader);
            reader.skip();
            if (!reader.canRead()) throw ERROR_MISSING_SELECTOR_TYPE.createWithContext(reader);
            char type = reader.read();
            EntitySelector selector = switch (type) {
                case 'p' -> new EntitySelector(1, false, EntitySelector.Order.NEAREST, false, null, null);
                case 'a' -> new EntitySelector(Integer.MAX_VALUE, false, EntitySelector.Order.ARBITRARY, false, null, null);
                case 'r' -> new EntitySelector(1, false, EntitySelector.Order.RANDOM, false, null, null);
                case 's' -> new EntitySelector(1, true, EntitySelector.Order.ARBITRARY, true, null, null);
                case 'e' -> new EntitySelector(Integer.MAX_VALUE, true, EntitySelector.Order.ARBITRARY, false, null, null);
                default -> {
                    reader.setCursor(start);
                    throw ERROR_UNKNOWN_SELECTOR_TYPE.createWithContext(reader, "@" + type);
                }
            };
            if (reader.canRead() && reader.peek() == '[') {
                reader.skip();
                int option = reader.getCursor();
                String name = reader.readUnquotedString();
                reader.setCursor(option);
                throw ERROR_UNKNOWN_OPTION.createWithContext(reader, name);
            }
            return selector;
        }
        // Names are read unquoted in this stub, unlike Minecraft, which reads a possibly quoted
        // string here.
        String name = reader.readUnquotedString();
        if (name.isEmpty()) {
            reader.setCursor(start);
            throw ERROR_INVALID_NAME_OR_UUID.createWithContext(reader);
        }
        // Only input longer than 16 characters is tried as a UUID here, unlike Minecraft, which
        // tries every name as a UUID first and rejects only a non-UUID that is empty or longer
        // than 16.
        if (name.length() > 16) {
            try {
                return new EntitySelector(1, true, EntitySelector.Order.ARBITRARY, false, null, UUID.fromString(name));
            } catch (IllegalArgumentException notUuid) {
                reader.setCursor(start);
                throw ERROR_INVALID_NAME_OR_UUID.createWithContext(reader);
            }
        }
        return new EntitySelector(1, false, EntitySelector.Order.ARBITRARY, false, name, null);
    }
}
