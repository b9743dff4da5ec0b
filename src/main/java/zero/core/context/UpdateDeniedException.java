package zero.core.context;

/**
 * Thrown by a type handler that refuses an update; Context turns it into a false result.
 */
public class UpdateDeniedException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    public UpdateDeniedException (String message)
    {
        super(message);
    }
}
