/**
 * Holds a network interface name and its incoming and outgoing values as strings, stored just as
 * the constructor receives them.
 */
public class InfoInterfacciaDiRete {

    String nome_interfaccia;
    String in_ingresso;
    String in_uscita;

    public InfoInterfacciaDiRete(String name, String n_in, String n_out) {
        this.nome_interfaccia = name;
        this.in_ingresso = n_in;
        this.in_uscita = n_out;
    }

}
