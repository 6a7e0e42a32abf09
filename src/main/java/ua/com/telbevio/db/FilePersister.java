/*
 * ORMLite persister that stores a File column as the string from getAbsolutePath and builds a new
 * File from that string on read. getSingleton returns the shared instance, the accessor ORMLite
 * looks for on a persister class.
 */
package ua.com.telbevio.db;

import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.field.types.StringType;

import java.io.File;

public class FilePersister extends StringType {

    public static final FilePersister instance = new FilePersister();

    public static FilePersister getSingleton() {
        return instance;
    }

    public FilePersister() {
        super(SqlType.STRING, new Class[] { File.class });
    }

    @Override
    public Object javaToSqlArg(FieldType fieldType, Object javaObject) {
        return ((File) javaObject).getAbsolutePath();
    }


    @Override
    public Object sqlArgToJava(FieldType fieldType, Object sqlArg,
                               int columnPos) {
        String value = (String) sqlArg;
        return new File(value);
    }
}
