package com.github.evvemex;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Scanner;

public class Main {

    public static void main(String[] args) {
        
        // Each entry is a split config line holding kind, address and name, with the address
        // already converted to label form.
        ArrayList < String[] > namedFunctions = new ArrayList < String[] > ();
        Scanner cfgfile;

        //Check for config file in argument
        if(args.length < 1){
            System.out.println("Please provide this program with your gbadisasm config file");
            return;
        }
        if(args.length > 1){
            System.err.println("Warning: This program only takes a single argument");
            System.out.println("You can ignore the above message");
        }

        //Open configuration file
        try {
            cfgfile = new Scanner(new File(args[0]));
        } catch (FileNotFoundException e) {
            System.out.println("File " + args[0] + " does not exist");
            return;
        }

        //Function loop (reads configuration file)
        int lineCounter = 0;
        while(cfgfile.hasNextLine()){

            //Line manipulation
            String line = cfgfile.nextLine();
            // Counts every line, comments and blank ones included, so the reported number matches
            // the 1-based line in the file.
            lineCounter++;

            //Other line types (comments, blank lines, etc.)
            if(line.startsWith("#") || line.trim().isEmpty())
                continue;
            else if(!line.startsWith("thumb_func") && !line.startsWith("arm_func")){
                // Any other line aborts the whole run before any .s file is touched.
                System.out.println("Configuration file is broken? " + "Line #" + lineCounter);
                cfgfile.close();
                return;
            }

            //Assuming function line
            String[] func = line.split(" ");

            //Check if function is named
            if(func.length != 3 || func[2].startsWith("sub_") || func[2].startsWith("nullsub_") || func[2].startsWith("_08"))
                continue;

            //Add found named function
            func[1] = func[1].toUpperCase();
            // Uppercasing first makes the prefix match, so 0x8001abc becomes 0X8001ABC and then
            // sub_8001ABC.
            func[1] = func[1].replace("0X8", "sub_8");
            namedFunctions.add(func);
            System.out.printf("Named Function: (\"%s\") at address %s found\n", func[2], func[1]);
            System.out.println(func[1]);
        }

        //Labeler
        File asmfiles[] = finder("asm", ".s");
        // listFiles gives null when asm is missing or not a directory, and the scanner is still
        // open here, so it is closed first.
        if(asmfiles == null){
            System.out.println("Directory asm does not exist");
            cfgfile.close();
            return;
        }

        for(int i = 0 ; i < asmfiles.length; i++){
            Path asmfile = Paths.get(asmfiles[i].toURI());
            String content;
            try{
                content = new String(Files.readAllBytes(asmfile), StandardCharsets.UTF_8);
                for(String[] label : namedFunctions){
                    // replaceAll reads the address as a regular expression and replaces every
                    // match; names are applied in config order on the already rewritten text.
                    content = content.replaceAll(label[1], label[2]);
                }
                // The whole file is overwritten with the relabelled text.
                Files.write(asmfile, content.getBytes(StandardCharsets.UTF_8));

            } catch (IOException e) {
                System.err.println("Opening file " + asmfile.getFileName() + " failed.");
                e.printStackTrace();
            }
        }
        
        cfgfile.close();
    }

    /**
     * Looks only at the directory's direct entries, not subdirectories, and matches by name suffix
     * alone.
     */
    public static File [] finder( String dirName, String extention){
        File dir = new File(dirName);
    
        return dir.listFiles(
            new FilenameFilter() {
                public boolean accept(File dir, String filename)
                    { return filename.endsWith(extention); }
                } );
        }

}
