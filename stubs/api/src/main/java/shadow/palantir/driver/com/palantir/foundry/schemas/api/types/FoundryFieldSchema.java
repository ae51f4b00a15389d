// Stand-in for the schemas library.
package shadow.palantir.driver.com.palantir.foundry.schemas.api.types;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import java.sql.JDBCType;
import java.util.Optional;
import org.immutables.value.Value;

@Value.Immutable
@Value.Style(overshadowImplementation = true)
@JsonDeserialize(as = ImmutableFoundryFieldSchema.class)
public interface FoundryFieldSchema {
    JDBCType type();
    Optional<String> name();

    @Value.Default
    default boolean nullable() { return true; }

    static ImmutableFoundryFieldSchema.Builder builder() { return ImmutableFoundryFieldSchema.builder(); }
}
