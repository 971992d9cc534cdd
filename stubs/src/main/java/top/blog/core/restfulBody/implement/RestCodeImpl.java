package top.blog.core.restfulBody.implement;

/**
 * Stand-in for the maker's core library (top.blog.core), which is not to be had: only the members
 * that this starter calls. write ends the call by throwing, with the code, the message and the text.
 */
public interface RestCodeImpl {

    int getCode();

    String getMessage();

    default void write(String text) {
        throw new RuntimeException(getCode() + " " + getMessage() + ": " + text);
    }
}
