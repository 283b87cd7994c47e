/*
 * Replacement of the maker's own library class, which can't be had here.
 * Written from its callers in this project: the unchecked error of a refused SQL statement.
 */
package jallalor.framework.dao.exception;

public class SqlRuntimeException extends RuntimeException {

    public SqlRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }
}
