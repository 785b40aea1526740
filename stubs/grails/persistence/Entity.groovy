/*
 * Stand-in for the web framework's domain class annotation, which no registry serves: it applies
 * GORM's own entity transformation, as grails.gorm.annotation.Entity does. It is compiled before
 * the other sources (pom.xml), as an annotation that triggers a transformation must be.
 */
package grails.persistence

import org.codehaus.groovy.ast.ASTNode
import org.codehaus.groovy.ast.ClassNode
import org.codehaus.groovy.control.CompilePhase
import org.codehaus.groovy.control.SourceUnit
import org.codehaus.groovy.transform.GroovyASTTransformation
import org.codehaus.groovy.transform.GroovyASTTransformationClass
import org.grails.compiler.gorm.GormEntityTransformation

import java.lang.annotation.ElementType
import java.lang.annotation.Retention
import java.lang.annotation.RetentionPolicy
import java.lang.annotation.Target

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@GroovyASTTransformationClass('grails.persistence.EntityTransformation')
@interface Entity {
}

@GroovyASTTransformation(phase = CompilePhase.CANONICALIZATION)
class EntityTransformation extends GormEntityTransformation {

    @Override
    void visit(ASTNode[] nodes, SourceUnit source) {
        visit((ClassNode) nodes[1], source)
    }
}
