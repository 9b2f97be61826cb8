package kd.fi.ap;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DataStore;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;

/**
 * The example data in the store, as each test starts from it.
 */
public final class TestData {

    private TestData() {
    }

    public static void load() throws IOException {
        try (Reader reader = new FileReader("example/data.json")) {
            DataStore.load(reader);
        }
        MessageCenterServiceHelper.getSentMessages().clear();
    }

    /** The stored record itself, or null. */
    public static DynamicObject get(String entity, long id) {
        return DataStore.records(entity).stream().filter(record -> record.getLong("id") == id).findFirst()
                .orElse(null);
    }

    public static List<Long> ids(String entity) {
        return DataStore.records(entity).stream().map(record -> record.getLong("id")).collect(Collectors.toList());
    }

    /** The users of each message sent, in order. */
    public static List<List<Long>> messagedUsers() {
        return MessageCenterServiceHelper.getSentMessages().stream().map(message -> message.getUserIds())
                .collect(Collectors.toList());
    }
}
