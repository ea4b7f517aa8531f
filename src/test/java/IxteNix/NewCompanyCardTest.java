/*
 * Inserts a company card with a serial and number the server doesn't hold and an expiry of 20,
 * then starts the program with the demo account. Test 1 answers the card-number prompt, first with
 * an 11-character number and then with the full one. It checks that the server recorded the serial
 * and number pair and that .settings saved the number. Test 2 starts a card download on TRUCK1 and
 * expects the expiry warning before the download starts.
 */
package IxteNix;

import static IxteNix.Harness.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Window;

import javax.swing.JTextField;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * A company card the server doesn't know, 20 days from its expiry: registered at log-in, then
 * used with a warning.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class NewCompanyCardTest {

    @BeforeAll
    static void start() throws Exception {
        server();
        // These pairs override the matching keys of stubs/card.properties.
        card("serial=99887766554433AA", "number=H000000999999001", "expiry=20");
        settings(true);
        Harness.start();
    }

    private static void enter(String number) {
        // The first text field of the prompt gets the number on the event thread, then OK is
        // pressed without waiting.
        Window input = window(text("CardNumber"));
        onEdt(() -> {
            find(input, JTextField.class, 0).setText(number);
            return null;
        });
        click(input, "OK");
    }

    @Test
    @Order(1)
    void unknownCardIsRegisteredAfterAWrongLength() throws Exception {
        enter("H0000009999");
        // 11 is the length of "H0000009999", so the error text must be built with it.
        click(window(text("CardNumberLenthError", 11)), "OK");
        enter("H000000999999001");
        click(window(text("PutBackTheCard")), "OK");
        waitLog(text("CompanyCardInsertedIntoDatabase"));
        assertTrue(server.companyCards.stream().anyMatch(c -> c[0].equals("99887766554433AA") && c[1].equals("H000000999999001")));
        loggedIn();
        assertEquals("H000000999999001", savedSettings().getProperty("download.cardnumber"));
    }

    @Test
    @Order(2)
    void cardNearItsExpiryIsUsedWithAWarning() {
        Terminal truck = terminal(TRUCK1);
        idle(truck);
        menu(() -> Main.TermTable.DownloadCards(truck));
        // The warning's text is formed with the card number and 19, not the 20 given to card().
        click(window(text("CompanyCardWillExpire", "H000000999999001", 19)), "OK");
        waitRow(text("AuthenticatedStartingDownloadDriverCards", text("Manual")));
    }
}
