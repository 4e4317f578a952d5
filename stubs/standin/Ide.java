// Stands in for the IDE: boots an Application and one Project of the .java files in a folder, loads
// the plug-in from META-INF/plugin.xml, and runs the Inline action, intentions, inspections and
// quick fixes at a caret, on the Swing event thread. Its services are this object's members, reached
// through Fake; what the IDE would show outside dialogs is printed.
package standin;

import com.intellij.codeInsight.highlighting.HighlightManager;
import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.codeInsight.intention.IntentionManager;
import com.intellij.codeInspection.*;
import com.intellij.lang.Language;
import com.intellij.openapi.actionSystem.*;
import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.command.CommandProcessor;
import com.intellij.openapi.components.BaseComponent;
import com.intellij.openapi.editor.CaretModel;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.colors.EditorColorsManager;
import com.intellij.openapi.editor.colors.EditorColorsScheme;
import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.openapi.editor.markup.TextAttributes;
import com.intellij.openapi.extensions.Extensions;
import com.intellij.openapi.fileTypes.FileTypeManager;
import com.intellij.openapi.fileTypes.LanguageFileType;
import com.intellij.openapi.help.HelpManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.ui.DialogWrapperPeer;
import com.intellij.openapi.ui.DialogWrapperPeerFactory;
import com.intellij.openapi.wm.StatusBar;
import com.intellij.openapi.wm.WindowManager;
import com.intellij.peer.PeerFactory;
import com.intellij.psi.*;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.util.Processor;
import com.intellij.util.QueryExecutor;

import org.picocontainer.defaults.DefaultPicoContainer;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.*;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;
import javax.xml.parsers.DocumentBuilderFactory;

public class Ide extends ApplicationManager implements QueryExecutor<PsiReference, ReferencesSearch.SearchParameters> {
    static Ide ide;

    /** Every line shown outside dialogs, in order. */
    public final List<String> shown = new ArrayList<String>();
    final Map<String, AnAction> actions = new HashMap<String, AnAction>();
    public final List<IntentionAction> intentions = new ArrayList<IntentionAction>();
    public final List<Object> plugins = new ArrayList<Object>();
    final Map<Node, File> files = new LinkedHashMap<Node, File>();
    private final Map<Class<?>, Object> components = new HashMap<Class<?>, Object>();
    private final DefaultPicoContainer services = new DefaultPicoContainer();
    private final LanguageFileType fileType = Fake.of(LanguageFileType.class, this, Language.ANY);
    Project project;
    PsiManager psiManager;
    private Editor editor;
    private Node file;
    private int caret;

    /** Opens the project of file's folder with the plug-in loaded, booting the IDE first if need be. */
    public static Ide open(File file) throws Exception {
        if (ide == null) {
            ide = new Ide();
            ide.boot();
        }
        ide.openProject(file);
        return ide;
    }

    private void boot() {
        ourApplication = Fake.of(Application.class, this);
        for (Class<?> c : new Class<?>[] {ActionManager.class, WindowManager.class, EditorColorsManager.class, FileTypeManager.class, PsiDocumentManager.class, HighlightManager.class}) {
            components.put(c, Fake.of(c, this));
        }
        for (Class<?> c : new Class<?>[] {IntentionManager.class, CommandProcessor.class, HelpManager.class, PeerFactory.class}) {
            services.registerComponentInstance(c.getName(), Fake.of(c, this));
        }
        project = Fake.of(Project.class, this);
        psiManager = Fake.of(PsiManager.class, this);
        editor = Fake.of(Editor.class, this);
        Extensions.getRootArea().registerExtensionPoint("com.intellij.referencesSearch", QueryExecutor.class.getName());
        ReferencesSearch.INSTANCE.registerExecutor(this);
        actions.put("Inline", new AnAction("Inline") {
            public void actionPerformed(AnActionEvent e) {
                show("The IDE's own Inline refactoring ran.");
            }
        });
    }

    private void openProject(File source) throws Exception {
        files.clear();
        shown.clear();
        intentions.clear();
        plugins.clear();
        for (File f : source.getAbsoluteFile().getParentFile().listFiles()) {
            if (f.getName().endsWith(".java")) {
                Node parsed = JavaParser.file(new String(Files.readAllBytes(f.toPath()), "UTF-8"));
                files.put(parsed, f);
                if (f.getName().equals(source.getName())) file = parsed;
            }
        }
        Element descriptor = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(getClass().getResourceAsStream("/META-INF/plugin.xml")).getDocumentElement();
        NodeList classes = descriptor.getElementsByTagName("implementation-class");
        for (int i = 0; i < classes.getLength(); i++) {
            Class<?> c = Class.forName(classes.item(i).getTextContent().trim());
            boolean projectComponent = classes.item(i).getParentNode().getParentNode().getNodeName().equals("project-components");
            BaseComponent component = (BaseComponent) (projectComponent ? c.getConstructor(Project.class).newInstance(project) : c.newInstance());
            plugins.add(component);
            component.initComponent();
            if (component instanceof com.intellij.openapi.components.ProjectComponent) ((com.intellij.openapi.components.ProjectComponent) component).projectOpened();
        }
    }

    /** Disposes the plug-in's components, as the IDE does at exit. */
    public void exit() {
        for (Object component : plugins) ((BaseComponent) component).disposeComponent();
    }

    /**
     * Runs a command with the caret at line:column (1-based) on the Swing event thread: Inline,
     * intentions, intention N, inspect or fix N. Changed files are then printed and saved.
     */
    public void run(String at, final String command) throws Exception {
        String[] lineColumn = at.split(":");
        caret = 0;
        for (int line = 1; line < Integer.parseInt(lineColumn[0]); line++) caret = file.getText().indexOf('\n', caret) + 1;
        caret += Integer.parseInt(lineColumn[1]) - 1;
        Map<Node, String> before = new HashMap<Node, String>();
        for (Node f : files.keySet()) before.put(f, f.getText());
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                try {
                    command(command.split(" "));
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
        for (Map.Entry<Node, File> f : files.entrySet()) {
            String after = f.getKey().getText();
            if (!after.equals(before.get(f.getKey()))) {
                show(after);
                Files.write(f.getValue().toPath(), after.getBytes("UTF-8"));
            }
        }
    }

    private void command(String[] words) throws Exception {
        int n = words.length > 1 ? Integer.parseInt(words[1]) : 0;
        if (words[0].equals("Inline")) {
            DataContext context = Fake.of(DataContext.class, this);
            actions.get("Inline").actionPerformed(new AnActionEvent(null, context, "EditorPopup", new Presentation(), (ActionManager) components.get(ActionManager.class), 0));
        } else if (words[0].equals("intentions")) {
            List<IntentionAction> available = available();
            for (int i = 0; i < available.size(); i++) show((i + 1) + ". " + available.get(i).getText());
        } else if (words[0].equals("intention")) {
            final IntentionAction intention = available().get(n - 1);
            Runnable invoke = new Runnable() {
                public void run() {
                    try {
                        intention.invoke(project, editor, (PsiFile) file);
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }
            };
            if (intention.startInWriteAction()) runWriteAction(invoke);
            else invoke.run();
        } else if (words[0].equals("inspect")) {
            List<ProblemDescriptor> problems = problems();
            for (int i = 0; i < problems.size(); i++) {
                PsiElement element = problems.get(i).getPsiElement();
                String before = file.getText().substring(0, element.getTextOffset());
                show((i + 1) + ". " + before.split("\n", -1).length + ":" + (before.length() - before.lastIndexOf('\n')) + " " + problems.get(i).getDescriptionTemplate());
            }
        } else if (words[0].equals("fix")) {
            final ProblemDescriptor problem = problems().get(n - 1);
            final LocalQuickFix fix = (LocalQuickFix) problem.getFixes()[0];
            executeCommand(project, new Runnable() {
                public void run() {
                    runWriteAction(new Runnable() {
                        public void run() {
                            fix.applyFix(project, problem);
                        }
                    });
                }
            }, fix.getName(), null);
        } else {
            show("Unknown command: " + words[0]);
        }
    }

    private List<IntentionAction> available() {
        List<IntentionAction> available = new ArrayList<IntentionAction>();
        for (IntentionAction intention : intentions) if (intention.isAvailable(project, editor, (PsiFile) file)) available.add(intention);
        return available;
    }

    /** The problems that the inspections of every InspectionToolProvider find in the file's fields and methods. */
    private List<ProblemDescriptor> problems() throws Exception {
        List<ProblemDescriptor> problems = new ArrayList<ProblemDescriptor>();
        InspectionManager manager = Fake.of(InspectionManager.class, this);
        for (Object plugin : plugins) {
            if (!(plugin instanceof InspectionToolProvider)) continue;
            for (Class<?> c : ((InspectionToolProvider) plugin).getInspectionClasses()) {
                LocalInspectionTool tool = (LocalInspectionTool) c.newInstance();
                for (Node member : file.kids(PsiMember.class, true)) {
                    ProblemDescriptor[] found = member instanceof PsiField ? tool.checkField((PsiField) member, manager, true)
                            : member instanceof PsiMethod ? tool.checkMethod((PsiMethod) member, manager, true) : null;
                    if (found != null) problems.addAll(Arrays.asList(found));
                }
            }
        }
        return problems;
    }

    public void show(String line) {
        shown.add(line);
        System.out.println(line);
    }

    Node findClass(String name) {
        for (Node f : files.keySet()) {
            for (Node c : f.kids(PsiClass.class, false)) if (c.getName().equals(name)) return c;
        }
        return null;
    }

    // The IDE's services, reached by name through Fake.

    public Object getComponent(Class<?> c) {
        return components.get(c);
    }

    public DefaultPicoContainer getPicoContainer() {
        return services;
    }

    public void runWriteAction(Runnable action) {
        // Runs at once on the calling thread without taking any lock, unlike IntelliJ's
        // Application, which holds the write lock while the action runs.
        action.run();
    }

    public void executeCommand(Project project, Runnable command, String name, Object groupId) {
        // Runs the command directly and ignores project, name and group id, so nothing is recorded
        // for undo as IntelliJ's CommandProcessor would.
        command.run();
    }

    public AnAction getAction(String id) {
        return actions.get(id);
    }

    public void registerAction(String id, AnAction action) {
        actions.put(id, action);
    }

    public void unregisterAction(String id) {
        actions.remove(id);
    }

    public void addAction(IntentionAction intention) {
        intentions.add(intention);
    }

    public StatusBar getStatusBar(Project project) {
        return Fake.of(StatusBar.class, this);
    }

    public void setInfo(String text) {
        show("Status bar: " + text);
    }

    public EditorColorsScheme getGlobalScheme() {
        return Fake.of(EditorColorsScheme.class, this);
    }

    public TextAttributes getAttributes(TextAttributesKey key) {
        // Empty attributes for every key, where IntelliJ's scheme gives those set for that key.
        return new TextAttributes();
    }

    public LanguageFileType getLanguageStdFileType(String name) {
        // The same file type for any name, where IntelliJ looks the type up by name.
        return fileType;
    }

    public LanguageFileType getStdFileType(String name) {
        return fileType;
    }

    public void invokeHelp(String topic) {
        // Records the topic instead of opening help.
        show("Help topic: " + topic);
    }

    public DialogWrapperPeerFactory getDialogWrapperPeerFactory() {
        return Fake.of(DialogWrapperPeerFactory.class, this);
    }

    public DialogWrapperPeer createPeer(DialogWrapper wrapper, Project project, boolean canBeParent) {
        return Fake.of(DialogWrapperPeer.class, new Dialog());
    }

    public Object getData(String id) {
        // Only "project" and "editor" give a value; every other key gives null, unlike IntelliJ's
        // data context, which answers many more.
        return id.equals("project") ? project : id.equals("editor") ? editor : null;
    }

    public Document getDocument() {
        return Fake.of(Document.class, this);
    }

    public CaretModel getCaretModel() {
        return Fake.of(CaretModel.class, this);
    }

    public int getOffset() {
        return caret;
    }

    /**
     * Does nothing, unlike IntelliJ, which commits pending document changes into the PSI.
     */
    public void commitAllDocuments() {
    }

    public PsiFile getPsiFile(Document document) {
        // Ignores the document and gives the opened file, where IntelliJ gives the file behind
        // that document.
        return (PsiFile) file;
    }

    public void addOccurrenceHighlights(Editor editor, PsiElement[] elements, TextAttributes attributes, boolean hideByTextChange, Collection<?> highlighters) {
        // Prints each element's text instead of highlighting it; attributes, the text-change flag
        // and the highlighter collection are ignored.
        for (PsiElement element : elements) show("Highlighted: " + element.getText());
    }

    public ProblemDescriptor createProblemDescriptor(final PsiElement element, final String description, LocalQuickFix fix, ProblemHighlightType type) {
        // The highlight type is ignored, and the descriptor answers only element, description and
        // fixes.
        final QuickFix[] fixes = {fix};
        return Fake.of(ProblemDescriptor.class, new Object() {
            public PsiElement getPsiElement() {
                return element;
            }

            public String getDescriptionTemplate() {
                return description;
            }

            public QuickFix[] getFixes() {
                return fixes;
            }
        });
    }

    public PsiElementFactory getElementFactory() {
        return Fake.of(PsiElementFactory.class, this);
    }

    public PsiExpression createExpressionFromText(String text, PsiElement context) {
        return (PsiExpression) JavaParser.fragment(text, false, (Node) context);
    }

    public PsiStatement createStatementFromText(String text, PsiElement context) {
        return (PsiStatement) JavaParser.fragment(text, true, (Node) context);
    }

    public boolean areElementsEquivalent(PsiElement a, PsiElement b) {
        // Identity only; IntelliJ's PsiManager also counts elements that report isEquivalentTo
        // each other.
        return a == b;
    }

    /** The references search: every name in the project's files that resolves to the element searched for. */
    public boolean execute(ReferencesSearch.SearchParameters parameters, Processor<PsiReference> consumer) {
        // Scans only reference expressions in the project's files and ignores the search scope,
        // unlike IntelliJ's search, which honours the scope and finds other reference kinds too.
        for (Node f : files.keySet()) {
            for (Node reference : f.kids(PsiReferenceExpression.class, true)) {
                if (reference.resolve() == parameters.getElementToSearch() && !consumer.process((PsiReference) reference)) return false;
            }
        }
        return true;
    }

    /** A dialog's window: a modal JDialog. */
    public static class Dialog extends JDialog {
        Dialog() {
            // Every dialog is a plain modal JDialog, whatever wrapper, project or parent flag
            // createPeer got.
            setModal(true);
        }

        public Window getWindow() {
            return this;
        }

        public void centerInParent() {
            // Centres on the screen, not on a parent window as IntelliJ's peer does.
            setLocationRelativeTo(null);
        }
    }

    /** FILE LINE:COLUMN COMMAND, for example Example.java 12:23 Inline */
    public static void main(String[] args) throws Exception {
        Ide ide = open(new File(args[0]));
        ide.run(args[1], args[2]);
        ide.exit();
        System.exit(0);
    }
}
