package nl.sellavik.models.databases;

import java.util.List;

import josf.model.pageObjects.PageActionVariable;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A query stored in a database configuration; database steps select it by queryId. The
 * executionString is the SQL text sent to the database after buffer translation.
 */
@Getter
@Setter
@NoArgsConstructor
public class DatabaseQuery {

    private String queryId;
    private String title;
    private String description;
    private String executionString;
    /**
     * Variables the query text refers to; filled by database steps through their variable
     * references.
     */
    private List<PageActionVariable> queryVariableList;

    /**
     * Leaves queryVariableList null. The no-argument constructor exists for JSON reading, since
     * declaring this constructor removes the default one.
     */
    public DatabaseQuery(String queryId, String title, String description, String executionString) {
        this.queryId = queryId;
        this.title = title;
        this.description = description;
        this.executionString = executionString;
    }
}
