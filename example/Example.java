/*
 * Connects to the server given by the host and port arguments, imports the schema of Book and only
 * then gets the Event that every later call uses. It stores two books one at a time and two as one
 * array, then reads, queries, updates and deletes by the isbn key, printing each result. The query
 * takes its table name from the first name that importSchema returns.
 */
import com.selberix.xep.Event;
import com.selberix.xep.EventPersister;
import com.selberix.xep.EventQuery;
import com.selberix.xep.annotations.Id;

/**
 * Stores, reads, queries, updates and deletes books. Arguments: host and port of the server.
 */
public class Example {

    public static class Book {
        @Id String isbn;
        String title;
        int pages;

        public Book() {
        }

        Book(String isbn, String title, int pages) {
            this.isbn = isbn;
            this.title = title;
            this.pages = pages;
        }

        @Override
        public String toString() {
            return isbn + " \"" + title + "\" " + pages + " pages";
        }
    }

    public static void main(String[] args) {
        EventPersister persister = new EventPersister();
        persister.connect(args[0], Integer.parseInt(args[1]), "USER", "user", "password");
        // The returned COS class names are printed, and classes[0] serves as the table name of the
        // query below.
        String[] classes = persister.importSchema(Book.class.getName());
        System.out.println("imported " + String.join(", ", classes));
        Event books = persister.getEvent(Book.class.getName());

        Book[] one = {new Book("1", "Dune", 412), new Book("2", "Emma", 474)};
        for (Book book : one) {
            books.store(book);
            System.out.println("stored " + book);
        }
        Book[] many = {new Book("3", "Ulysses", 730), new Book("4", "Beloved", 324)};
        books.store(many);
        for (Book book : many)
            System.out.println("stored " + book);

        System.out.println("read 2: " + books.getObject(new Object[]{"2"}));

        // The single '?' is bound by setParameter at position 1. With 400, Dune (412), Emma (474)
        // and Ulysses (730) match, and Beloved (324) does not.
        EventQuery<Book> query = books.createQuery("SELECT * FROM " + classes[0] + " WHERE pages > ?");
        query.setParameter(1, 400);
        for (Book book : query.getAll())
            System.out.println("query pages > 400: " + book.title + ", " + book.pages + " pages");
        // Releases the server handle that getAll prepared.
        query.close();

        Book emma = (Book) books.getObject(new Object[]{"2"});
        emma.pages = 480;
        // Stores the changed object under key "2", so the read that follows shows 480 pages.
        books.updateObject(new Object[]{"2"}, emma);
        System.out.println("updated 2: " + books.getObject(new Object[]{"2"}));

        books.deleteObject(new Object[]{"1"});
        System.out.println("deleted 1, read 1: " + books.getObject(new Object[]{"1"}));
        persister.close();
    }
}
